/*
 * Sets up the cat character's Spine actor and tunes how fast it moves during particular
 * animations. Stop animations fall back to left or right end variants when the skeleton lacks the
 * generic one. Their duration comes from getStopSpeed with the same cut-off fraction that
 * computeSpeed uses to drop speed to zero. The three timestamps are plain stored values behind
 * getters of the same names that CatScript calls on villageScene.residentCat.
 */
package app.scene

import scripting.CharacterActor
import animal.CatPose as Pose
import action.Action
import assets.Resources
import yo.lib.mp.gl.landscape.core.LandscapeView as CatView
import rs.core.p
import spine.actor.SpineLandscapeActor
import yo.nativeland.village.ActivityResult
import village.arena.ScriptSpineActor

class CatActor(private val view: CatView) : CharacterActor(view) {
    /**
     * These start at zero and change only through their setters.
     */
    private var lastMilkBowlTime: Long = 0
    private var lastGrandmaBenchTime: Long = 0
    private var lastPlayTime: Long = 0

    init {
        this.name = "cat"
        assetName = "cat"
        atlasPath = "cat"
        setSkinNames(arrayOf("cat.skel"))
        setIdleAnimation("walk/default")
        facing = 2
        scale = 0.32812497f
        walkSpeed = 60.0f
        runSpeed = 400.0f
        directionMode = SpineLandscapeActor.DirectionMode.BY_ANIMATION
        isShadowEnabled = true
    }

    fun setLastMilkBowlTime(value: Long) {
        lastMilkBowlTime = value
    }

    fun setLastPlayTime(value: Long) {
        lastPlayTime = value
    }

    fun setLastGrandmaBenchTime(value: Long) {
        lastGrandmaBenchTime = value
    }

    fun getLastMilkBowlTime(): Long {
        return lastMilkBowlTime
    }

    fun getLastPlayTime(): Long {
        return lastPlayTime
    }

    fun getLastGrandmaBenchTime(): Long {
        return lastGrandmaBenchTime
    }

    fun startSitting() {
        // The sit script runs only from the loadAsync callback, after the Spine asset has loaded.
        loadAsync { runSitScript(it) }
    }

    private fun runSitScript(a: SpineLandscapeActor) {
        runScript(SitScript())
    }

    /**
     * Passed as CatScript's onFinished in start(). CatScript.doStart invokes it only when no walk
     * target was set beforehand, so the cat gets placed and its next activity scheduled.
     */
    private fun refreshCat(it: CatScript) {
        it.placeCat()
        it.endActivity()
    }
    fun start() {
        attachScript(CatScript { o -> refreshCat(o) })
    }

    /**
     * Accepts only when the attached script is a ScriptSpineActor whose requestActivity returns
     * ACCEPT; any other script type gives false.
     */
    override fun acceptsRequest(r: String): Boolean {
        val scriptActor = script
        return scriptActor is ScriptSpineActor && scriptActor.requestActivity(r) == ActivityResult.ACCEPT
    }

    override fun applyOrangeSkin() {
        this.spine.skeleton.setSkin("orange")
    }

    override fun createPoseTrack(pose: Pose): Action {
        return ChangePoseTask(pose)
    }

    override fun getAnimationDuration(animName: String): Float {
        // If the skeleton lacks the generic stop animation, end_left is tried and then end_right,
        // which is used even if it is also missing.
        if (animName == "walk/stop") {
            var string = animName
            if (!spine.state.hasAnimation(string)) {
                string = "walk/end_left"
            }
            if (!spine.state.hasAnimation(string)) {
                string = "walk/end_right"
            }
            // Walking stops use walkSpeed scaled by walkScale, while running stops below use
            // runSpeed unscaled; 0.75 and 0.3 are the same cut-offs as in computeSpeed.
            return getStopSpeed(string, this.walkSpeed * walkScale, 0.75f)
        }
        if (animName == "run/stop") {
            var string2 = animName
            if (!spine.state.hasAnimation(string2)) {
                string2 = "run/end_left"
            }
            if (!spine.state.hasAnimation(string2)) {
                string2 = "run/end_right"
            }
            return getStopSpeed(string2, this.runSpeed, 0.3f)
        }
        return super.getAnimationDuration(animName)
    }

    override fun doDispose() {
        super.doDispose()
        p("Cat.doDispose(), isDisposed=${isDisposed}, script=${this.script}")
    }

    /**
     * f is compared against fractions such as 0.75, so it acts as animation progress; unlisted
     * names defer to the base class.
     */
    override fun computeSpeed(name: String, f: Float): Float {
        // Every animation under walk/tracks contributes no movement.
        if (name.contains("walk/tracks")) {
            return 0.0f
        }
        val targetSpeed = this.walkSpeed * walkScale
        // walk/start eases in with the square root of f, so f=0.25 gives half of targetSpeed. The
        // stop branches keep full speed until their cut-off and then give zero, while shakes_off
        // and turn_back_and_back stay at zero until 0.75 and 0.8 and then walk.
        when (name) {
            "walk/stop" -> {
                if (f < 0.75f) {
                    return targetSpeed
                }
                return 0.0f
            }

            "walk/start" -> return 0.0f + Math.pow(
                f.toDouble(),
                0.5
            )
                .toFloat() * (targetSpeed - 0.0f)

            "idle/shakes_off" -> {
                if (f > 0.75f) {
                    return targetSpeed
                }
                return 0.0f
            }

            "idle/turn_back_and_back" -> {
                if (f > 0.8f) {
                    return targetSpeed
                }
                return 0.0f
            }

            "run/run_walk" -> {
                // This takes the smoothstep of f and then its cube root, so speed leaves runSpeed
                // quickly. At f=0.5 the smoothstep is 0.5 and its cube root about 0.79, giving
                // runSpeed plus 79% of the gap to targetSpeed.
                val speedUpDown = f * f * (3.0f - 2.0f * f)
                return runSpeed + (targetSpeed - this.runSpeed) * Math.pow(
                    speedUpDown.toDouble(),
                    0.33333334f.toDouble()
                )
                    .toFloat()
            }

            "run/stop" -> {
                if (f < 0.3f) {
                    return this.runSpeed
                }
                return 0.0f
            }

            else -> return super.computeSpeed(name, f)
        }
    }

    companion object {
        private val sitIdleAnimations: Array<String?> =
            arrayOf<String?>(*Resources.makeNumberedNames("sit/idle_", 5, 1))
        private val sitTracks = "sit/tracks"
        /**
         * Built by string templates, so sitTracksHead is "sit/tracks/head" and sitTracksTail is
         * "sit/tracks/tail".
         */
        private val sitTracksHead = "$sitTracks/head"
        private val sitTracksTail = "$sitTracks/tail"
        private val restIdleAnimations: Array<String?> =
            arrayOf<String?>(*Resources.makeNumberedNames("lie/rest/idle_", 4, 1))

        /**
         * This returns the same array instance on every access, so a write through it changes it
         * for all callers.
         */
        val restAnimations: Array<String?>
            get() = Companion.restIdleAnimations

        fun getSitAnimations(): Array<String?> {
            return sitIdleAnimations
        }
    }
}
