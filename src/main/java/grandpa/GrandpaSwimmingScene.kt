/*
 * Runs a scene in which the grandpa character either swims in the water or, in the home variant,
 * paddles as a duck, until rain sends him ashore and home. The scene queues actions, and each
 * inner Action class drives one stage through its onEnter and update hooks. These stages share the
 * scene's targetX and distance fields, the currentAnimation override, and two spine effect actors:
 * a one-shot splash and a looping wake. A "rain" event on the animation timeline reaches
 * onRainEvent, which clears the queue and queues a way back to shore. canFinish decides whether
 * the scene may end.
 */
package grandpa

import action.Reset
import events.EventBus.Event as RsEvent
import events.EventBus.Listener as RsEventListener
import grandpa.GrandpaActor.HomeInBehavior
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineLandscapeActor
import spine.actor.TrackConfig
import village.action.Action
import actions.Delay
import action.Idle
import village.action.MoveOffset
import action.PlayAction
import village.action.Stand
import village.action.TimedAction
import village.arena.SceneDepth as LandscapeLayers
import village.sound.SoundAsset
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import kotlin.reflect.KClass

class GrandpaSwimmingScene(
    private val homeVariant: Boolean,
) : GrandpaBase("grandpa_swimming"), RsEventListener<RsEvent> {
    /**
     * Stays null until DuckRunModeState or DuckWalkModeState sets it. Once set, it replaces the
     * base animation name in getAnimationName and chooses the speed rule in the actor's speed
     * function.
     */
    private var currentAnimation: String? = null

    /**
     * Shared by whichever movement state is running. Its onEnter writes the target and the signed
     * distance, and its update reads them. Only the sign of distance is used after entry, to pick
     * the direction of travel and the finishing test.
     */
    private var targetX = 0f
    private var distance = 0f
    private lateinit var splashActor: SpineLandscapeActor
    private lateinit var splashSound: SoundAsset

    /**
     * The home variant may finish only when the weather's rain level is at least 20. The other
     * variant may finish whenever the layer reports rain. Both variants also need the base
     * condition.
     */
    override fun canFinish(): Boolean {
        return if (homeVariant) {
            super.canFinish() && getLayer().weatherState.rainLevel >= 20f
        } else {
            super.canFinish() && getLayer().isRaining
        }
    }

    /**
     * Queues the full visit: a jump into the water, the randomised duck or swim routine, then a
     * walk to navigation point 2 and a stand. The home-in behaviour is enabled only for the
     * non-home variant. The home variant instead gets the duck track pair. Idle is queued last.
     */
    override fun buildSequence() {
        enqueueCommand(JumpState())
        if (homeVariant) {
            buildDiveSequence()
            enqueueCommand(DuckWalkModeState())
        } else {
            buildSwimSequence()
        }
        enqueueCommand(MoveOffset(2, MoveOffset.Mode.MOVE))
        enqueueCommand(Stand())
        val behavior = HomeInBehavior(getSkinController())
        behavior.setEnabled(!homeVariant)
        if (homeVariant) {
            behavior.setTrackPair(Pair("duck/home_in", "open_home_in"))
        }
        enqueueCommand(behavior)
        enqueueCommand(Idle())
    }

    /**
     * Once a duck mode state has set currentAnimation, every direction and facing gets that same
     * animation.
     */
    override fun getAnimationName(dir: Float, isFront: Boolean): String {
        return currentAnimation ?: super.getAnimationName(dir, isFront)
    }

    /**
     * nextInt(4, 9) gives 4 to 8 cycles, since the upper bound is exclusive. The longest sit-back
     * delay grows with world progress. At progress 0 it is 6000 ms, and at progress 0.5 it is 6000
     * + 4500 = 10500 ms. Each cycle swims out to offset 850 from point 18, turns to direction 1,
     * and then takes one of two paths. In the first, with 20% chance, it swims back to 450.
     * Otherwise it swims to 650, then may slide, may sit back and wait, and may quack.
     */
    private fun buildDiveSequence() {
        val n = Random.nextInt(4, 9)
        val maxSwimmingIdleTimeMsec = (6000 + getWorldSettings().getProgress() * 9000).toLong()
        for (i in 0..<n) {
            enqueueCommand(DuckSwimState(850f))
            val random = Random.Default
            if (random.nextFloat() < 0.5f) {
                enqueueCommand(DuckQuackState())
            }
            enqueueCommand(DuckFlipState(1))
            if (random.nextFloat() < 0.2f) {
                enqueueCommand(DuckSwimState(450f))
            } else {
                enqueueCommand(DuckSwimState(650f))
                if (random.nextFloat() < 0.5f) {
                    enqueueCommand(DuckSlideState(250f))
                }
                if (random.nextFloat() < 0.5f) {
                    enqueueCommand(DuckSitBackState(850f))
                    enqueueCommand(Delay(getIdProvider().nextLong(4000, maxSwimmingIdleTimeMsec)))
                }
                if (random.nextFloat() < 0.5f) {
                    enqueueCommand(DuckQuackState())
                }
            }
            // Turns back to direction 2 between cycles. The last cycle instead swims in to offset
            // 120, so DuckComeAshoreState begins near the shore.
            if (i != n - 1) enqueueCommand(DuckFlipState(2))
            else {
                enqueueCommand(DuckSwimState(120f))
            }
        }
        enqueueCommand(DuckComeAshoreState())
    }

    /**
     * nextInt(5, 10) gives 5 to 9 cycles. Each cycle holds the same structure. He stays under for
     * 3 to 5 seconds, surfaces facing 2, idles 1 to 5 seconds, swims out to offset 550 and dives.
     * Then he surfaces facing 1, swims back to 120 and dives again. A final short delay, a surface
     * facing 1 and a come-ashore end the routine.
     */
    private fun buildSwimSequence() {
        val nCycles = Random.nextInt(5, 10)
        for (i in 0..<nCycles) {
            enqueueCommand(Delay(getIdProvider().nextLong(3000, 5000)))
            enqueueCommand(SurfaceState(2))
            enqueueCommand(IdleSwimState(getIdProvider().nextInt(1000, 5000)))
            enqueueCommand(SwimState(550))
            enqueueCommand(DiveState())
            enqueueCommand(Delay(getIdProvider().nextLong(3000, 5000)))
            enqueueCommand(SurfaceState(1))
            enqueueCommand(IdleSwimState(getIdProvider().nextInt(1000, 5000)))
            enqueueCommand(SwimState(120))
            enqueueCommand(DiveState())
        }
        enqueueCommand(Delay(500))
        enqueueCommand(SurfaceState(1))
        enqueueCommand(ComeAshoreState())
    }

    /**
     * Reads the spine from splashActor on every access, so it needs onInit to have run first.
     */
    private val splashSpineObject: SpineObject
        get() {
            return splashActor.getSpine()
        }
    private lateinit var splashLoopActor: SpineLandscapeActor

    private val splashLoopSpineObject: SpineObject
        get() {
            return splashLoopActor.getSpine()
        }

    /**
     * Both effect actors are lateinit. Any state that touches a splash before this runs would
     * throw.
     */
    override fun onInit() {
        super.onInit()
        splashActor = createSpineActor("water_pluh", "animation", 0.78124994f)
        splashLoopActor = createSpineActor("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    /**
     * Removes the rain listener added in onStart, then frees the two effect actors.
     */
    override fun onDispose() {
        super.onDispose()
        getAnimationTimeline().removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun onEvent(event: RsEvent) {
        onRainEvent(event)
    }

    /**
     * The speed function returns 0.1 for the quack animation. When the queried animation is
     * currentAnimation, a name containing "run" gets the run speed, and any other name gets walk
     * speed times walk scale. Every other animation gets NaN. The view starts hidden at navigation
     * point 2, with z raised by 2.
     */
    override fun onStart() {
        getMotionParams().setInertiaMode(SpineLandscapeActor.InertiaMode.INERTIA)
        getActor().setSpeedFunction { animationName: String, scale: Float ->
            if (animationName == "duck/krya_krya") {
                return@setSpeedFunction 0.1f
            }
            if (currentAnimation == animationName) {
                if (animationName.contains("run")) {
                    return@setSpeedFunction getActor().getRunSpeed()
                } else {
                    return@setSpeedFunction getActor().getWalkSpeed() * getActor().getWalkScale()
                }
            } else {
                return@setSpeedFunction Float.NaN
            }
        }
        val point = getNavigation().getPoint(2).getPosition()
        getView().setWorldX(point.x)
        getView().setWorldZ(point.y + 2f)
        getView().setVisible(false)
        splashSound = getVillageScene().getSoundManager().loadSound("village/village_splash.ogg")
        getSkinController().setSkin(GrandpaBase.grandpaSkins.random(Random.Default))
        // Has three entry paths. Flag 1 spawns directly at point 18, facing 2. Otherwise, with 70%
        // chance he runs in at run speed 8 to point 18 plus (-20, 40). The remaining 30% walk in.
        // The non-home walk-in also adds an arrival when world settings are enabled and the stage
        // is not busy, and ends by testing the water.
        if (hasFlag(1)) {
            spawn(18, 0f, 40f)
            setActorDirection(2)
        } else if (Random.nextFloat() < 0.7f) {
            getActor().setRunSpeed(8f)
            val offset = Vec2(-20f, 40f)
            if (homeVariant) {
                enterScene()
                enqueueCommand(DuckRunModeState())
                enqueueCommand(MoveOffset(18, offset))
                enqueueCommand(DuckWalkModeState())
            } else {
                enqueueCommand(Stand())
                enqueueCommand(Reset())
                // In the non-home running entry, the run-out animation plays from point 2 before
                // the run to the water.
                enqueueCommand(HomeRunOutState())
                enqueueCommand(PlayAction("run"))
                enqueueCommand(MoveOffset(18, offset))
                enqueueCommand(PlayAction("walk"))
            }
        } else {
            if (homeVariant) {
                enterScene()
                enqueueCommand(DuckWalkModeState())
                enqueueCommand(MoveOffset(18, Vec2(0f, 40f)))
            } else {
                enterScene()
                if (getWorldSettings().isEnabled() && !getStage().isBusy()) {
                    enqueueCommand(ArrivalState())
                }
                enqueueCommand(PlayAction("walk"))
                enqueueCommand(MoveOffset(18, Vec2(50f, 40f)))
                enqueueCommand(TryWaterState())
            }
        }
        getAnimationTimeline().addListener("rain", this)
    }

    /**
     * The rain event is ignored while either come-ashore state is running, because he is already
     * leaving. Otherwise the queue is cleared and rebuilt from the current state's class. A
     * running jump or water test is queued again. For a Delay or any listed scene state, other
     * than the water test, run-out and duck mode switches, a return to shore is queued. The walk
     * to point 2, stand, exit and idle always follow. skipCurrent then ends the running action.
     */
    fun onRainEvent(event: RsEvent) {
        if (event.getName() == "rain") {
            if (!listOf<KClass<*>>(
                    ComeAshoreState::class,
                    DuckComeAshoreState::class
                ).contains(
                    getActionQueue().currentStateClass()
                )
            ) {
                getActionQueue().clearQueue()
                enqueueCommand(PlayAction("walk"))
                val cls = getActionQueue().currentStateClass()
                if (cls == JumpState::class) {
                    enqueueCommand(JumpState())
                } else {
                    if (cls == TryWaterState::class) {
                        enqueueCommand(TryWaterState())
                    }
                }
                if (listOf<KClass<*>>(Delay::class)
                        .contains(getActionQueue().currentStateClass()) || stateClasses.contains(
                        getActionQueue().currentStateClass()
                    )
                ) {
                    if (!listOf<KClass<*>>(
                            TryWaterState::class,
                            HomeRunOutState::class,
                            DuckRunModeState::class,
                            DuckWalkModeState::class
                        )
                            .contains(getActionQueue().currentStateClass())
                    ) {
                        // The duck path turns to direction 0, swims to offset 90 and climbs out.
                        if (homeVariant) {
                            enqueueCommand(DuckFlipState(0))
                            enqueueCommand(DuckSwimState(90f))
                            enqueueCommand(DuckComeAshoreState())
                        } else {
                            // During a dive or an underwater Delay he surfaces facing 0. When he
                            // is at the surface facing 2, he first dives and then resurfaces
                            // facing 0. In every case he swims to offset 140, idles 500 ms and
                            // comes ashore.
                            if (getActionQueue().currentStateClass() == DiveState::class || getActionQueue()
                                    .currentStateClass() == Delay::class
                            ) enqueueCommand(SurfaceState(0))
                            else {
                                if (getDirection2() == 2) {
                                    enqueueCommand(DiveState())
                                    enqueueCommand(SurfaceState(0))
                                }
                            }
                            enqueueCommand(SwimState(140))
                            enqueueCommand(IdleSwimState(500))
                            enqueueCommand(ComeAshoreState())
                        }
                    }
                }
                enqueueCommand(
                    MoveOffset(
                        2, MoveOffset.Mode.MOVE
                    )
                )
                enqueueCommand(Stand())
                enqueueCommand(exitAction)
                enqueueCommand(Idle())
                getActionQueue().skipCurrent()
            }
        }
    }

    /**
     * The home variant leaves through the duck home-out pair. The other variant uses the base
     * transition for the given direction.
     */
    override fun getExitTransition(direction: Int): Pair<String, String> {
        return if (homeVariant) {
            Pair("duck/home_out", "open_home_out")
        } else {
            super.getExitTransition(direction)
        }
    }

    /**
     * The first matching rule wins. The float, swim and any home_out animation cut in with no
     * blend. A swim followed by swimming/idle blends over 0.5 s. Any other pair falls back to the
     * base mix.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getMixDuration(cur, next)
    }

    /**
     * Plays the jump into the water and, at one frame, shows a single splash with its sound. The
     * splashed flag keeps the splash from repeating on later frames.
     */
    inner class JumpState : Action() {
        private val stateName = "jump"
        private lateinit var track: SpineTrackEntry
        private var splashed = false
        private var splashFrame = 0
        private val runningStart: Boolean

        /**
         * Reads the actor's first animation name when the action is constructed, not when it is
         * entered. So a jump queued after a running entry uses the running variant.
         */
        init {
            this.runningStart = getActor().getAnimationNames()[0].contains("run")
        }

        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            val frame = track.getCurrentFrame()
            if (homeVariant) {
                // In the home variant he is steered forward at twice walk speed times walk scale,
                // once the threshold frames are reached or from the start after a run. The
                // non-home variant steers toward zero velocity.
                val vx = if (runningStart || frame >= 45 || frame >= 25f) 2f else 0f
                getMotionParams().steerTo(
                    Vec2(vx * getActor().getWalkSpeed() * getActor().getWalkScale(), 0f), 2f, dt
                )
                if (frame > splashFrame && !splashed) {
                    splashed = true
                    splashActor.setWorldX(getView().getWorldX() + 50)
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(getView().getWorldZ() - 1)
                    getSoundPlayer().play(splashSound)
                    splashActor.setVisible(true)
                    splashSpineObject.getState().clearTrack(0)
                    splashSpineObject.getState().setAnimation(0, "animation", false)
                }
            } else {
                getMotionParams().steerTo(Vec2(0f), 2f, dt)
            }


            if (!homeVariant) {
                if (!splashed && frame > splashFrame) {
                    splashed = true
                    splashActor.setWorldX(getView().getWorldX() + 250)
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(getView().getWorldZ())
                    splashActor.setVisible(true)
                    splashSpineObject.setAnimation(0, "animation", false, false)
                    getSoundPlayer().play(splashSound)
                }
            }
            // When the jump track completes, the non-home variant shifts the view x by 234.37498
            // before finishing. The following surface and swim states then start from that shifted
            // position.
            if (track.isComplete()) {
                if (!homeVariant) {
                    getView().setWorldX(getView().getWorldX() + 234.37498f)
                }
                finish()
            }
        }

        /**
         * The run variant splashes after frame 40, and the standing jump after frame 70.
         * checkNotNull throws if playAnimation returns null. update reads the lateinit track, so
         * onEnter must run first.
         */
        override fun onEnter() {
            val folder = if (homeVariant) "duck" else "swimming"

            track = checkNotNull(
                if (runningStart) {
                    this.splashFrame = 40
                    getTrackAnimations().playAnimation(0, "$folder/jump_after_run", false)
                } else {
                    this.splashFrame = 70
                    getTrackAnimations().playAnimation(0, "$folder/jump_water", false)
                }
            )
        }
    }

    /**
     * Faces the given direction and plays the float animation once. The splash actor is placed at
     * the view, one unit behind in z, running "animation2". Each update sets the wake loop's alpha
     * to 0. The state finishes when track 0 is empty or complete.
     */
    inner class SurfaceState(private val mode: Int) : Action() {
        private val stateName = "surface"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            splashLoopSpineObject.setAlpha(0f)
            val entry = getActor().getTrackEntries()[0]
            if (entry != null && !entry.isComplete()) {
                return
            }
            finish()
        }

        override fun onEnter() {
            setActorDirection(mode)
            getTrackAnimations().playAnimation(0, "swimming/float", false)
            splashActor.setWorldX(getView().getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(getView().getWorldZ() - 1f)
            splashSpineObject.getState().setAnimation(0, "animation2", false)
        }
    }

    /**
     * Moves the view directly, not through motion params. With walk scale 1 and dt 0.016, each
     * step moves 0.016 × 50 × 1.5624999 ≈ 1.25 units toward the target. The wake loop follows
     * about 54.7 units behind, on the side opposite the motion.
     */
    inner class SwimState(private val offsetX: Int) : Action() {
        private val stateName = "swim"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            getView().setWorldX(getView().getWorldX() + sign(distance) * dt * 50 * 1.5624999f * getActor().getWalkScale())
            splashLoopActor.setWorldX(getView().getWorldX() - sign(distance) * 35 * 1.5624999f)
            splashLoopActor.setWorldZ(getView().getWorldZ())
            // distance is fixed when the state is entered, so the sign chooses which side of
            // targetX counts as arrival. Moving right hides the loop actor, and moving left sets
            // its alpha to 0.
            if (distance > 0 && getView().getWorldX() >= targetX) {
                finish()
                splashLoopActor.setVisible(false)
                return
            }
            if (distance < 0 && getView().getWorldX() <= targetX) {
                finish()
                splashLoopSpineObject.setAlpha(0f)
            }
        }

        /**
         * The target is point 18's x plus the scaled offset. Offset 120 gives point.x + 187.49999.
         * swim_start plays first, and swim is queued after it to loop.
         */
        override fun onEnter() {
            val point = getNavigation().getPoint(18).getPosition()
            targetX = point.x + offsetX * 1.5624999f
            this@GrandpaSwimmingScene.distance = targetX - getView().getWorldX()
            getTrackAnimations().playAnimation(0, "swimming/swim_start", true)
            getTrackAnimations().addAnimation(0, "swimming/swim", true, true)
            splashLoopSpineObject.setAnimation(0, "animation", true, false)
            splashLoopSpineObject.setAlpha(0.5f)
            splashLoopActor.setVisible(true)
        }
    }

    /**
     * Plays the dive once. The splash track is cleared and "animation2" is queued with a 0.6 s
     * delay. Like SurfaceState, it keeps the wake at alpha 0 and waits for track 0 to complete.
     */
    inner class DiveState : Action() {
        private val stateName = "dive"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            splashLoopSpineObject.setAlpha(0f)
            val entry = getActor().getTrackEntries()[0]
            if (entry != null && !entry.isComplete()) {
                return
            }
            finish()
        }

        override fun onEnter() {
            getTrackAnimations().playAnimation(0, "swimming/dive", false)
            splashActor.setWorldX(getView().getWorldX())
            splashActor.setWorldY(10f)
            splashActor.setWorldZ(getView().getWorldZ() - 1f)
            splashSpineObject.getState().clearTrack(0)
            splashSpineObject.getState().addAnimation(0, "animation2", false, 0.6f)
        }
    }

    /**
     * Steers rather than moving the view directly. With walk scale 1 and a negative distance, the
     * wanted velocity is (-2.5, 0). The target is point 18's x plus the unscaled offset.
     */
    inner class DuckSwimState(private val offsetX: Float) : Action() {
        private val stateName = "duckSwim"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            val scalar = getActor().getWalkScale() * 2.5f * distance.sign

            getMotionParams().steerTo(
                Vec2(scalar, 0f),
                2f,
                dt
            )
            if (distance > 0 && getView().getWorldX() >= targetX) {
                finish()
            } else {
                if (distance < 0 && getView().getWorldX() <= targetX) {
                    finish()
                }
            }
        }

        override fun onEnter() {
            val point = getNavigation().getPoint(18).getPosition()
            targetX = point.x + offsetX
            this@GrandpaSwimmingScene.distance = targetX - getView().getWorldX()
            getTrackAnimations().playAnimation(0, "duck/swimming", true)
        }
    }

    /**
     * Steers toward zero with a weak factor of 0.3. The state finishes on reaching the target, or
     * once the offset at index 0 drops below 0.1 in magnitude.
     */
    inner class DuckSlideState(private val offsetX: Float) : Action() {
        private val stateName = "duckSlide"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            getMotionParams().steerTo(
                Vec2(0f),
                0.3f,
                dt
            )
            if (distance > 0 && getView().getWorldX() >= targetX) {
                finish()
            } else {
                if (distance < 0 && getView().getWorldX() <= targetX) {
                    finish()
                } else {
                    if (abs(getMotionParams().getOffset()[0]) < 0.1f) {
                        finish()
                    }
                }
            }
        }

        override fun onEnter() {
            val point = getNavigation().getPoint(18).getPosition()
            targetX = point.x + offsetX
            this@GrandpaSwimmingScene.distance = targetX - getView().getWorldX()
            getTrackAnimations().playAnimation(0, "duck/swimming_idle", true)
        }
    }

    /**
     * Uses the same coasting and finishing rules as DuckSlideState, with the second idle
     * animation. getMixDuration blends into that animation over 0.8 s.
     */
    inner class DuckSitBackState(private val offsetX: Float) : Action() {
        private val stateName = "duckSitBack"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            getMotionParams().steerTo(
                Vec2(0f),
                0.3f,
                dt
            )
            if (distance > 0 && getView().getWorldX() >= targetX) {
                finish()
            } else {
                if (distance < 0 && getView().getWorldX() <= targetX) {
                    finish()
                } else {
                    if (abs(getMotionParams().getOffset()[0]) < 0.1f) {
                        finish()
                    }
                }
            }
        }

        override fun onEnter() {
            val point = getNavigation().getPoint(18).getPosition()
            targetX = point.x + offsetX
            this@GrandpaSwimmingScene.distance = targetX - getView().getWorldX()
            getTrackAnimations().playAnimation(0, "duck/swimming_idle2", true)
        }
    }

    /**
     * An instant action: it shows the view, switches to running and sets the duck run animation as
     * the override, then finishes inside onEnter.
     */
    inner class DuckRunModeState : Action() {
        private val stateName = "duckSetModeRun"
        override val name: String
            get() = this.stateName

        override fun onEnter() {
            getView().setVisible(true)
            startRunning()
            currentAnimation = "duck/run"
            finish()
        }
    }

    /**
     * An instant action with the walking counterpart of DuckRunModeState. buildSequence queues it
     * after the dive routine, so the walk home uses the duck walk animation.
     */
    inner class DuckWalkModeState : Action() {
        private val stateName = "duckSetModeWalk"
        override val name: String
            get() = this.stateName

        override fun onEnter() {
            getView().setVisible(true)
            startWalking()
            currentAnimation = "duck/walk"
            finish()
        }
    }

    inner class DuckQuackState : Action() {
        private val stateName = "duckQuack"
        override val name: String
            get() = this.stateName

        /**
         * Lowers the speed factor to 0.2 only while this action advances, then restores the
         * previous value. Other actions keep their own speed.
         */
        override fun update(dt: Float) {
            val currentSpeed = getMotionParams().getSpeedFactor()
            getMotionParams().setSpeedFactor(0.2f)
            this.advance(0, dt)
            getMotionParams().setSpeedFactor(currentSpeed)
        }

        override fun onEnter() {
            getTrackAnimations().playAnimation(0, "duck/krya_krya", false)
        }
    }

    /**
     * Turns the duck to the given direction. If he already faces it, the state finishes at once.
     * Otherwise the rotation plays, and on completion the direction is set and the rotation plays
     * again with no mix. Completion of that second track posts finish to the timeline's thread
     * queue, so finishing happens after the callback rather than inside it. Each update meanwhile
     * brakes toward zero with a factor of 0.2.
     */
    inner class DuckFlipState(private val mode: Int) : Action() {
        private val stateName = "duckFlip"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            getMotionParams().steerTo(
                Vec2(0f),
                0.2f,
                dt
            )
        }

        override fun onEnter() {
            if (getDirection2() == mode) {
                finish()
                return
            }

            val entry = getTrackAnimations().playAnimation(0, "duck/rotation", false)
            entry?.runOnComplete {
                setActorDirection(mode)
                // second half of the turn, played after the direction has flipped
                val rotation = getTrackAnimations().playTrack(
                    0,
                    TrackConfig("duck/rotation", false, false, true)
                )
                rotation?.setMixDuration(0f)
                rotation?.runOnComplete {
                    getAnimationsTimelineX().getThreadQueue().post {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Loops the surface idle animation for the given timeout. TimedAction ends the state.
     */
    inner class IdleSwimState(timeoutMs: Int) : TimedAction(timeoutMs) {
        private val stateName = "idleSwim"
        override val name: String
            get() = this.stateName

        override fun onEnter() {
            getTrackAnimations().playAnimation(0, "swimming/idle", true)
        }
    }

    /**
     * While get_out_of_water is the current animation, the view moves left by 33 × 1.5624999 ≈
     * 51.56 units per second. Entry clears the x and z motion offsets so none of the earlier
     * steering carries over. The shake animation is queued after the climb.
     */
    inner class ComeAshoreState : Action() {
        private val stateName = "comeAshore"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            val current = getSpineWrapper().getState().getCurrent(0)
            if (current?.getAnimationName() == "swimming/get_out_of_water") {
                getView().setWorldX(getView().getWorldX() - dt * 33 * 1.5624999f)
            }
            val entry = getActor().getTrackEntries()[0]
            if (entry != null && entry.isComplete()) {
                finish()
            }
        }

        override fun onEnter() {
            // reset the horizontal (x and z) offset
            val offset = getMotionParams().getOffset()
            val zero = Vec2(0f)
            offset[0] = zero.x
            offset[2] = zero.y
            getTrackAnimations().playAnimation(0, "swimming/get_out_of_water", false)
            getTrackAnimations().addAnimation(0, "swimming/shake_after_water", false, true)
        }
    }

    /**
     * The duck version of ComeAshoreState. It drifts left at an unscaled 33 units per second while
     * its climb animation plays, and queues no shake.
     */
    inner class DuckComeAshoreState : Action() {
        private val stateName = "duckComeAshore"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            val current = getSpineWrapper().getState().getCurrent(0)
            if (current?.getAnimationName() == "duck/get_out_of_water") {
                getView().setWorldX(getView().getWorldX() - dt * 33)
            }
            val entry = getActor().getTrackEntries()[0]
            if (entry != null && entry.isComplete()) {
                finish()
            }
        }

        override fun onEnter() {
            // reset the horizontal (x and z) offset
            val offset = getMotionParams().getOffset()
            val zero = Vec2(0f)
            offset[0] = zero.x
            offset[2] = zero.y
            getTrackAnimations().playAnimation(0, "duck/get_out_of_water", false)
        }
    }

    /**
     * Picks one of two water-testing animations with equal chance, sets the wake to alpha 0 each
     * update, and finishes once track 0 is empty or complete.
     */
    inner class TryWaterState : Action() {
        private val stateName = "try_water"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            splashLoopSpineObject.setAlpha(0f)
            val entry = getActor().getTrackEntries()[0]
            if (entry != null && !entry.isComplete()) {
                return
            }
            finish()
        }

        override fun onEnter() {
            if (getIdProvider().nextBoolean()) {
                getTrackAnimations().playAnimation(0, "swimming/testing_water", false)
            } else {
                getTrackAnimations().playAnimation(0, "swimming/testing_water2", false)
            }
        }
    }

    /**
     * Places him at navigation point 2, facing 2, with pseudo-Z one above the landscape maximum.
     * The run-out animation plays alongside the "open_home_out_run" scene timeline, and the "idle"
     * timeline is then set on the same target.
     */
    inner class HomeRunOutState : Action() {
        private val stateName = "homeRunOut"
        override val name: String
            get() = this.stateName

        override fun update(dt: Float) {
            val entry = getActor().getTrackEntries()[0]
            if (entry == null) {
                finish()
                return
            }
            // Adding elapsed and remaining time gives the end time. The test therefore finishes
            // once less than 0.6 s remains. For example, at time 1.0 with 0.5 remaining the end is
            // 1.5 and the threshold 0.9, so the state finishes. A missing entry also finishes the
            // state.
            val effectiveEndTime = entry.getTrackTime() + entry.getTrackRemainingTime()
            if (entry.isComplete() || entry.getTrackTime() > effectiveEndTime - 0.6f) {
                finish()
            }
        }

        /**
         * Every finish sets pseudo-Z back to NaN, which undoes the value set in onEnter.
         */
        override fun finish() {
            super.finish()
            getView().setPseudoZ(Float.NaN)
        }

        override fun onEnter() {
            setActorDirection(2)
            val point = getNavigation().getPoint(2).getPosition()
            getView().setWorldX(point.x)
            getView().setWorldY(0f)
            getView().setWorldZ(point.y)
            getView().setPseudoZ(LandscapeLayers.getMaxPseudoZ() + 1.0f)
            getView().setVisible(true)
            getTrackAnimations().playAnimation(0, "home_out/home_out_run", false)
            getVillageScene().getSceneDisplay().playTimeline("open_home_out_run", getTimelineTarget())
            getVillageScene().getSceneDisplay().setTimeline("idle", getTimelineTarget(), true)
        }
    }

    companion object {
        /**
         * Lists the scene's own state classes. onRainEvent checks the running action against this
         * list, together with Delay, before queuing a way back to shore.
         */
        private val stateClasses = arrayOf<KClass<*>>(
            JumpState::class,
            SurfaceState::class,
            SwimState::class,
            DiveState::class,
            TryWaterState::class,
            ComeAshoreState::class,
            HomeRunOutState::class,
            DuckRunModeState::class,
            DuckWalkModeState::class,
            DuckComeAshoreState::class,
            DuckSwimState::class,
            DuckFlipState::class,
            DuckSlideState::class,
            DuckSitBackState::class,
            DuckQuackState::class,
        )
    }
}
