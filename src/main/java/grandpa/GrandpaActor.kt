/*
 * Drives the grandpa villager. It sets up his two Spine skeletons, picks his skin from season and
 * culture region, eases his walk, registers animation sound events and chooses which script runs
 * him. A GrandpaState built with the actor holds mood, stage and chance. start() refreshes that
 * state and registers dayChangeListener so it is refreshed again on every day change. Mood picks
 * the exit animations, and stage and chance pick random actions. Once the skeleton loads, start()
 * runs a looping WanderActivity. HomeInBehavior plays his walk into the house together with the
 * door animation, sometimes with a pig scene.
 */
package grandpa

import animal.Pig
import util.Debug
import building.Building
import spine.actor.SpineLandscapeActor
import colors.createColorTransform
import culture.Culture
import geom.Vec2
import geom.Vectors
import grandma.Grandma
import grandma.GrandmaScript
import grandpastate.GrandpaConstants
import grandpastate.GrandpaState
import naming.NameHash
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.RsMotionEvent
import scripting.WaitScript
import yo.lib.mp.gl.landscape.core.LandscapeView
import village.arena.ScriptSpineActor
import villager.HouseScript
import villager.HumanActor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * Extends HumanActor and overrides its hooks for skin, walk offset, exit animations, animation
 * duration and house behavior.
 */
class GrandpaActor(landscapeView: LandscapeView) : HumanActor(landscapeView) {
    /**
     * Read only by initSkin, outside winter and outside the WEST region, where it replaces the
     * random pick between holiday and normal; null keeps the random pick.
     */
    private var skinOverride: String? = null
    val grandpaState = GrandpaState(landscapeView)

    init {
        // Initializers run in declaration order, so grandpaState already exists when this actor is
        // set as its wearer.
        grandpaState.wearer = this
    }

    /** Whether he carries something in his hands (the mushroom basket). */
    private var carrying = false

    fun setCarrying(value: Boolean) {
        carrying = value
    }

    /** Gives him the item [name] (the basket) on [track] and [layer], at [offset] from his hand. */
    fun attachItem(track: Int, layer: Int, name: String, listener: ((String) -> Unit)?, scale: Float, alpha: Float, offset: Vec2) {
        // The remaining parameters of GrandpaState.attach are filled with a zero Vec2 and two zero
        // floats.
        grandpaState.attach(track, layer, name, listener, scale, alpha, offset, Vec2(0f), 0f, 0f)
    }

    /** Takes the item [name] from him; he carries nothing more. */
    fun detachItem(name: String) {
        grandpaState.detach(name)
        // Clears the flag whatever item name was detached.
        carrying = false
    }

    /** Whether he is out of the house (shown), not inside. */
    fun isOutside(): Boolean = isVisible

    /** What he wears for sport: the winter hat in winter, nothing when warm and sunny, else the headband. */
    fun getState(): GrandpaState.Type {
        // The winter check comes first, so even a sunny winter day at 25 degrees gives WINTER_HAT.
        // NAKED needs sun and at least 20 degrees: sun at 20 gives NAKED, sun at 19.9 gives
        // HEADBAND.
        val context = landscape.context
        return when {
            context.seasonInfo.seasonId == "winter" -> GrandpaState.Type.WINTER_HAT
            context.weather.sun && context.weather.temperature >= 20f -> GrandpaState.Type.NAKED
            else -> GrandpaState.Type.HEADBAND
        }
    }
    /**
     * Position in getSkinNamesList for debug tap cycling; onTap keeps it below the list size.
     */
    private var skinIndex = 0

    companion object {
        // Skins whose slots from GrandpaConstants.slotNames stay opaque
        private val skinNames = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")
        val joyAnimations = arrayOf(
            "joy/joy",
            "joy/joy2",
            "joy/joy3"
        )
    }

    /**
     * Runs after the init block and property initializers above it, and sets the asset names, both
     * skeletons, the idle walk and the movement distances.
     */
    init {
        name = "grandpa"
        assetName = "grandpa"
        atlasPath = "grandpa"
        skeletonNames = arrayOf("grandpa.skel", "fisherman.skel")
        // Maps each skeleton name to the track number it plays on.
        trackMap = mapOf(
            "grandpa" to 1,
            "fisherman" to 2
        )
        setIdleAnimation("walk/0")
        initialDirection = 1
        scale = 0.78124994f
        distanceThreshold = 54.687496f
        stepDistance = 17.187498f
        slowDistance = 15.624999f
    }

    // Eases the walk offset in at "walk/start" and out at the "walk/end" variants.
    override fun getWalkOffset(name: String, progress: Float): Float {
        // Progress outside 0..1 is clamped so the easing below never overshoots.
        val t = progress.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> {
                // The offset is walkSpeed times the square root of this step value, so it rises
                // fast at first and flattens toward walkSpeed; a step of 0.25 gives half of
                // walkSpeed.
                val alpha = Vectors.linearStep(t, 0.13333334f, 1f)
                (walkSpeed - 0f) * alpha.pow(0.5f)
            }

            "walk/end", "walk/end_right", "walk/end_left" -> {
                // The offset blends linearly from walkSpeed down to zero as the step value goes
                // from 0 to 1; a step of 0.5 gives half of walkSpeed.
                val alpha = Vectors.linearStep(t, 0f, 0.6f)
                val pivot = walkSpeed
                pivot + (0f - pivot) * alpha
            }

            else -> super.getWalkOffset(name, progress)
        }
    }

    override fun initSkin() {
        val region = landscape.context.culture.region
        scaleFactor = 1.3f
        // The skin is chosen only when none is set yet. In winter, WEST gets winter_american and
        // other regions get winter2. Otherwise WEST gets american, and other regions get
        // skinOverride or a random holiday or normal.
        if (skinName == null) {
            val skinName = if (landscape.context.seasonInfo.seasonId == "winter") (if (region == Culture.Region.WEST) "winter_american" else "winter2") else {
                if (region == Culture.Region.WEST) "american" else (this.skinOverride ?: listOf("holiday", "normal").random())
            }
            setSkinNameInternal(skinName)
        }
        this.trackAnimations[0] = ""
        val skeleton = spine.skeleton
        // Throws if no skin name was set by the branch above or earlier.
        skeleton.setSkin(checkNotNull(skinName))
        // Resets the pose after the skin change so the new skin's attachments show at once.
        spine.skeleton.setToSetupPose()
        // True only for skins listed in skinNames: winter2 passes true, american passes false.
        setSlotsTransparent(
            skinNames.contains(skinName)
        )
        if (this.isActive) {
            this.invalidateSkin()
        }
    }

    private val isSeasonal: Boolean
        get() {
            return context.state.isSeasonal()
        }

    /**
     * False in the seasonal state. Otherwise it finds the first arena child whose name hash
     * matches chicken, and is false when there is none, when it is not a SpineLandscapeActor, or
     * when its spine has not loaded.
     */
    val isChickenReady: Boolean
        get() {
            if (isSeasonal) return false
            val chickenHash = NameHash.fromString("chicken")
            val chicken = arena.container().children.firstOrNull { it.nameHash == chickenHash } as? SpineLandscapeActor
            val chickenSpine = chicken?.spine ?: return false
            return chickenSpine.isLoaded()
        }

    override fun doDispose() {
        super.doDispose()
        // Removes the listener that start() added, so a disposed actor gets no more day changes.
        landscape.context.dayInfo.onChange.remove(dayChangeListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Paired with the removal in doStageRemoved, so taps reach onTap only while he is on
        // stage.
        this.onTap.add(this::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        this.onTap.remove(this::onTap)
    }

    // The one day-change listener, added in start() and removed in doDispose().
    private val dayChangeListener: (Any?) -> Unit = { refreshStateOnAdd() }

    private fun refreshStateOnRemove() {
        refreshState()
    }

    private fun refreshState() {
        grandpaState.update()
    }

    /**
     * False while active. With no script it is true; with a WaitScript it is whether that script
     * runs; any other script gives false.
     */
    val isWaitingForScript: Boolean
        get() {
            if (this.isActive) {
                return false
            }
            val script = this.script ?: return true
            if (script is WaitScript) return script.isRunning
            return false
        }

    /**
     * Counts only GrandpaBase scripts, and only when he is not waiting. It is true when the
     * current step class is the gun or either peep-out action, or one of the two house behaviors.
     */
    fun hasBlockingScript(): Boolean {
        if (this.isWaitingForScript) {
            return false
        }
        val script = this.script as? GrandpaBase ?: return false
        if (script is GrandpaSingleAction) {
            val blockingScripts = listOf(
                GrandpaSingleAction.GunAction::class,
                GrandpaSingleAction.PeepOutAction::class,
                GrandpaSingleAction.PeepOutCandleAction::class
            )
            if (blockingScripts.contains(script.currentStep.stepClass)) {
                return true
            }
        }
        val homeBehaviours = listOf(
            HomeInBehavior::class,
            HouseScript.DefaultBehavior::class
        )
        return homeBehaviours.contains(script.currentStep.stepClass)
    }

    /**
     * Finds the most common building typeId and starts GrandpaSingleAction(1) when that is 25,
     * else the default script. Maps from mutableMapOf keep insertion order, and reduce replaces
     * only on a strictly larger count, so a tie goes to the type seen first: with 25 and 7 both at
     * 3 and 25 first, action 1 runs. check throws when the arena has no buildings.
     */
    fun chooseInitialScript(): GrandpaBase {
        val map = mutableMapOf<Int, Int>()
        this.arena.buildings.forEach { it ->
            countAnimationKey(
                map,
                it
            )
        }
        check(map.isNotEmpty())
        val entry = map.entries.reduce dec@{ a, b ->
            if (a.value < b.value) return@dec b
            a
        }
        return if (entry.key == 25) GrandpaSingleAction(1) else GrandpaDefaultScript()
    }

    private fun countAnimationKey(map: MutableMap<Int, Int>, it: Building) {
        val key = it.typeId
        val existing = map[key]
        // The first building of a type stores 1, and each later one adds 1.
        map[key] = if (existing != null) 1 + existing else 1
    }

    /**
     * Does nothing while active. The chance is read to choose the action before it is changed
     * below.
     */
    fun startRandomAction() {
        if (this.isActive) {
            return
        }
        // Stage 0 picks action 3 or 0 from a step of chance between edges 0.1 and 0. Later stages
        // pick 5 in the seasonal state, else 4.
        val script = if (this.grandpaState.stage == 0) {
            if (Vectors.linearStep(
                    this.grandpaState.chance,
                    0.1f,
                    0f
                ) > 0.5f
            ) GrandpaSingleAction(3) else GrandpaSingleAction(0)
        } else {
            if (landscape.context.state.isSeasonal()) GrandpaSingleAction(5) else GrandpaSingleAction(
                4
            )
        }
        // Stage 0 resets chance to 0.05. Later stages lower it by 0.1 but not below 0.05, so 0.3
        // becomes 0.2 and 0.12 becomes 0.05.
        if (this.grandpaState.stage == 0) {
            grandpaState.chance = 0.05f
        } else {
            grandpaState.chance = max(0.05f, grandpaState.chance - 0.1f)
        }
        startScript(script)
    }

    override fun getExitAnimations(i: Int): Pair<String, String> {
        // Mood 1 picks the happy exit and mood 2 the sad one; any other mood gets the plain exit.
        val mood = grandpaState.mood
        val animationName = when (mood) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }
        // Falls back to the bare home_out when the skeleton lacks the mood animation. The door
        // animation is then matched to the chosen name, and open_home_out is used when the house
        // lacks it.
        val state = if (this.spine.state.hasAnimation(animationName)) animationName else "home_out"
        val indexDoorAnimation = if (state == GrandpaConstants.homeOutAnimations[0]) {
            "open_home_out_happy"
        } else if (state == GrandpaConstants.homeOutAnimations[1]) {
            "open_home_out_sad"
        } else "open_home_out"
        val doorAnimation =
            if (arena.house.hasAnimation(indexDoorAnimation)) indexDoorAnimation else "open_home_out"
        return Pair(
            state,
            doorAnimation
        )
    }

    /**
     * Skin list for debug cycling; WEST has american in place of holiday and normal.
     */
    private fun getSkinNamesList(): List<String> {
        return if (landscape.context.culture.region == Culture.Region.WEST) listOf(
            "american",
            "naked_flowers",
            "naked_gray",
            "naked_strip",
            "winter"
        ) else listOf(
            "holiday",
            "naked_flowers",
            "naked_gray",
            "naked_strip",
            "normal",
            "winter"
        )
    }

    fun playAnimation(animation: String, shortDelay: Int = 0) {
        val script = GrandpaAnimationScript(animation)
        // The delay is set before startScript so it applies from the script's first step.
        script.setStartDelay(shortDelay)
        startScript(script)
    }

    fun playStateScript(shortDelay: Int = 0) {
        val script = GrandpaMoodScript(grandpaState)
        script.setStartDelay(shortDelay)
        startScript(script)
    }

    fun startScriptRunner(): WanderActivity {
        // The running script is cancelled first, then a new WanderActivity is run and returned so
        // the caller can give it work.
        cancelScript()
        val scriptRunner = WanderActivity()
        this.runScript(scriptRunner)
        return scriptRunner
    }

    /** Dresses him in skin [name] now. */
    fun setSkin(name: String) {
        setLook(name)
    }

    fun setSkinOverride(skinOverride: String?) {
        this.skinOverride = skinOverride
    }

    fun setSlotsTransparent(b: Boolean) {
        // Passing true puts 1 in the fourth value and false puts 0. The same array goes to every
        // slot in GrandpaConstants.slotNames.
        val m = floatArrayOf(
            1f,
            1f,
            1f,
            if (b) 1f else 0f,
            0f, 0f, 0f, 0f
        )
        for (name in GrandpaConstants.slotNames) {
            spine.setSlotColorTransform(name, m)
        }
    }

    // Cycles through the skins on tap while the arena is in debug mode.
    private fun onTap(e: RsMotionEvent) {
        // Outside debug mode a tap changes nothing.
        if (!arena.isDebugMode) return
        skinIndex++
        val list = getSkinNamesList()
        // The index wraps after the increment: with six skins, index 5 becomes 6 and then 0. The
        // skeleton skin is set directly, without setSkinNameInternal.
        skinIndex %= list.size
        spine.skeleton.setSkin(list[skinIndex])
        spine.skeleton.setToSetupPose()
    }

    /**
     * Each addEvent ties a named event to an animation at a time value; shake_apple_tree gets four
     * events. After the events it sets the holiday skin, applies createColorTransform(0.0f) to the
     * hat, hat_1 and wite slots, sets the glare color and reads the show_actor_trace flag from the
     * landscape info.
     */
    override fun onInit() {
        val spineData = spine.stateData
        spineData.addEvent("woodcutter/choop_wood", 160, "snd")
        spineData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        spineData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        spineData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
        spineData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
        spineData.addEvent("apple/shake_apple_tree", 16, "snd")
        spineData.addEvent("apple/shake_apple_tree", 39, "snd")
        spineData.addEvent("apple/shake_apple_tree", 62, "snd")
        spineData.addEvent("apple/shake_apple_tree", 82, "snd")
        spineData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
        val whistleSnd = "snd"
        spineData.addEvent("dog/whistle", 15, whistleSnd)
        spineData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        addPattyCakeEvents()
        addDigEvents()
        addDigHoleEvents()
        addShovelThrowEvents()
        addHoleSoundEvents()
        spine.skeleton.setSkin("holiday")
        spine.setSlotColorTransform(
            "hat",
            createColorTransform(0.0f)
        )
        spine.setSlotColorTransform(
            "hat_1",
            createColorTransform(0.0f)
        )
        spine.setSlotColorTransform(
            "wite",
            createColorTransform(0.0f)
        )
        spine.setAttachmentColor("fx_0003_glare_1", arena.glareColor)
        updateColors()
        arena.setShowActorTrace(
            this,
            landscapeView.landscapeInfo.getBoolean("show_actor_trace")
        )
    }

    private fun addPattyCakeEvents() {
        val spineData = spine.stateData
        spineData.addEvent("patty_cake/default", 5, "clap")
        spineData.addEvent("patty_cake/default", 22, "clap_double")
        spineData.addEvent("patty_cake/default", 40, "clap")
        spineData.addEvent("patty_cake/default", 56, "clap_double")
        spineData.addEvent("patty_cake/default", 72, "clap")
        spineData.addEvent("patty_cake/default", 92, "clap_double")
        spineData.addEvent("patty_cake/confused", 20, "clap_double")
        spineData.addEvent("patty_cake/confused", 34, "clap")
        spineData.addEvent("patty_cake/confused", 50, "clap_double")
        spineData.addEvent("patty_cake/confused", 61, "clap_double")
        spineData.addEvent("patty_cake/confused", 72, "clap")
        spineData.addEvent("patty_cake/confused", 95, "clap")
        spineData.addEvent("patty_cake/confused", 111, "clap")
        val afterCandySnd = "after_candy_pass"
        spineData.addEvent("patty_cake/consolation2", 300, afterCandySnd)
    }

    private fun addDigEvents() {
        val spineData = spine.stateData
        spineData.addEvent("diging/dig", 20, "snd_spade_tick")
        spineData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addShovelThrowEvents() {
        val spineData = spine.stateData
        spineData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        spineData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addDigHoleEvents() {
        val spineData = spine.stateData
        // Each offset adds a spade tick 20 later and a ground drop 50 later, making 18 events;
        // offset 70 gives ticks at 90 and 120.
        val offsets = arrayOf<Int>(0, 70, 144, 214, 286, 363, 438, 525, 615)
        for (offset in offsets) {
            val spadeTime = offset + 20
            spineData.addEvent("diging/dig_hole", spadeTime, "snd_spade_tick")
            val dropTime = offset + 50
            spineData.addEvent("diging/dig_hole", dropTime, "snd_ground_drop")
        }
    }

    private fun addHoleSoundEvents() {
        val spineData = spine.stateData
        spineData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        spineData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    /**
     * Called only from start() when debug is on and the app is not headless. A 100 by 5 bar is
     * centred by x = -50 and raised by 1.3 times the hit rect height, or placed at 0 without one.
     */
    private fun createMoodIndicator() {
        val p = ColorRect()
        p.setWidth(100f)
        p.setHeight(5f)
        p.setX(-50f)
        val y = (this.hitRect?.height ?: 0f) * -1.3f
        p.setY(y)
        val ratio = 0f
        // The ratio is 0, so each channel is 0 and the packed 0xRRGGBB color is black; each
        // channel is capped at 255 before shifting.
        val colorValue = ((255 * ratio).toInt())
        p.setColor((min(colorValue, 255) shl 16) or (min(colorValue, 255) shl 8) or min(
            colorValue,
            255
        ))
        arena.container().addChild(p)
        // A white child of the same size, named mood_indicator, sits at the bar's origin.
        val q = ColorRect()
        q.setName("mood_indicator")
        q.setWidth(p.getWidth())
        q.setHeight(p.getHeight())
        q.setX(0f)
        q.setY(0f)
        q.setColor(0xFFFFFF)
        p.addChild(q)
        this.setVisible(false)
    }

    override fun getAnimationDuration(animName: String): Float {
        // Only walk/end is measured here. A missing animation falls back to walk/end_left, then
        // walk/end_right, and the computed duration is multiplied by 4.
        if (animName == "walk/end") {
            val distance = Vectors.distance(Vec2(0f, this.walkSpeed), Vec2(0.6f, 0f))
            var name = animName
            if (!this.spine.state.hasAnimation(name)) {
                name = "walk/end_left"
            }
            if (!this.spine.state.hasAnimation(name)) {
                name = "walk/end_right"
            }
            return computeDuration(name, this.walkSpeed * walkScale, distance) * 4f
        }
        return super.getAnimationDuration(animName)
    }

    /**
     * The order matters: the listener is registered and the state refreshed before loading, and
     * the wander loop starts only after the skeleton has loaded.
     */
    fun start() {
        if (Debug.enabled && !Debug.isHeadless) createMoodIndicator()
        landscape.context.dayInfo.onChange.add(dayChangeListener)
        refreshState()
        loadAsync { it -> runPatientScript(it) }
    }

    private fun refreshStateOnAdd() {
        refreshState()
    }

    private fun runPatientScript(it: SpineLandscapeActor) {
        val script = WanderActivity()
        // The runner is handed to runScript before startLoop, so the loop starts with the runner
        // already attached.
        runScript(script)
        script.startLoop()
    }

    fun runScriptWhenLoaded(script: ScriptSpineActor, callback: ((Any?) -> Unit)? = null) {
        // Attaches now and again after load in runScriptAfterLoad, where prepare runs and a fresh
        // WanderActivity plays the script as a sequence with the callback.
        script.attach(this)
        loadAsync { it -> runScriptAfterLoad(script, this, callback, it) }
    }

    private fun runScriptAfterLoad(
        script: ScriptSpineActor,
        grandpa: GrandpaActor,
        callback: ((Any?) -> Unit)?,
        loaded: SpineLandscapeActor
    ) {
        script.attach(grandpa)
        script.prepare()
        val runner = WanderActivity()
        grandpa.runScript(runner)
        runner.playSequence(script, callback)
    }

    override fun createStateBehavior(): HouseScript.Behavior {
        // Makes every house visit of his use HomeInBehavior.
        return HomeInBehavior(this)
    }

    class HomeInBehavior(private val grandpa: GrandpaActor) : HouseScript.Behavior() {
        override fun runHomeIn() {
            grandpa.setDirection(1)
            val arena = grandpa.arena
            // Random.nextInt(3) gives 0, 1 or 2 when scenes are allowed; otherwise it is 0, the
            // plain entry.
            val sceneIndex = if (this.canPlayScene() && !grandpa.isScenesDisabled()) Random.nextInt(3) else 0
            val door = checkNotNull(arena.house.door)
            val worldPositionXZ = door.getWorldPositionXZ()
            // Preset animations win over the chosen scene, but the duration and pig setup still
            // follow sceneIndex.
            val animations = presetAnimations ?: selectHomeInAnimation(sceneIndex)
            // Scene 1 lasts 3, scene 2 lasts 286/30, about 9.53, and any other scene lasts 1.
            val duration = when (sceneIndex) {
                2, 3 -> 286 / 30f
                1 -> {
                    3f
                }

                else -> 1f
            }
            setDuration(duration)
            val playerEntry =
                script.animator.play(0, animations.first, false)
            val doorEntry = arena.house.startAnimation(animations.second, script.timeScale)
            // The actor and door tracks are paired only when both entries started.
            if (playerEntry != null && doorEntry != null) {
                script.trackPairs.add(Pair(playerEntry, doorEntry))
            }
            if (sceneIndex == 2) {
                val pig = arena.pig
                pig.setVisible(true)
                pig.setDirection(2)
                pig.setFlipX(false)
                // The pig starts at grandpa's position, with a Z one more than the door's second
                // coordinate.
                pig.setWorldX(grandpa.getWorldX())
                pig.setWorldY(grandpa.getWorldY())
                pig.setWorldZ(worldPositionXZ.data()[1] + 1f)
                pig.spine.setPlaying(true)
                val rnd = Random
                // nextInt(3, 6) gives 3, 4 or 5, so the sound is pig3.ogg to pig5.ogg. The delay
                // is 120 * 1000 / 30 = 4000.
                val pigIndex = rnd.nextInt(3, 6)
                val pigDelay = 120 * 1000L / 30L
                script.soundPlayer.play(pigDelay, "pig$pigIndex.ogg")
                val scriptAnimation = listOf(
                    "scene/open_door",
                    "scene/open_door2"
                ).random(rnd)
                val pigAnimation = pig.spine.setAnimation(0, scriptAnimation, false, true)
                pigAnimation.setTimeScale(script.timeScale)
                // The pig is hidden when its animation ends.
                pigAnimation.runOnComplete { onPigAnimationComplete(pig) }
                if (playerEntry != null) {
                    script.trackPairs.add(Pair(playerEntry, pigAnimation))
                }
                // A zero update applies the new animation's pose before the next frame.
                pig.spine.update(0f)
            } else if (sceneIndex == 3) {
                val grandma = arena.grandma
                grandma.setDirection(2)
                grandma.runScript(PanScript(grandma, worldPositionXZ))
            }
            // The house goes back to a looping idle after the entry animations are started.
            arena.house.playAnimation("idle", 1f, true)
        }

        private fun selectHomeInAnimation(i: Int): Pair<String, String> {
            val animationState = grandpa.spine.state
            // A scene pair is used only when scenes are enabled and the skeleton has that scene's
            // animation. Otherwise home_in/direct is used if present, else home_in, with the
            // open_home_in door.
            if (!grandpa.isScenesDisabled()) {
                if (i == 1) {
                    if (animationState.hasAnimation("home_in/scene")) {
                        return Pair(
                            "home_in/scene",
                            "open_home_in_scene"
                        )
                    }
                } else if (i == 2) {
                    if (animationState.hasAnimation("home_in/scene_pig2")) {
                        return Pair(
                            "home_in/scene_pig2",
                            "open_scene_pig2"
                        )
                    }
                } else if (i == 3 && animationState.hasAnimation("home_in/scene_pig2")) {
                    return Pair("home_in/scene_pig2", "open_with_pan")
                }
            }
            val homeInAnimation =
                if (!animationState.hasAnimation("home_in/direct")) "home_in" else "home_in/direct"
            return Pair(
                homeInAnimation,
                "open_home_in"
            )
        }

        private fun onPigAnimationComplete(pig: Pig) {
            pig.setVisible(false)
        }

        private class PanScript(private val grandma: Grandma, private val target: Vec2) :
            GrandmaScript("pan") {
            override fun doStart() {
                // After the delay, grandma is reset and placed 5 along X and 1 along Z from the
                // target before the pan animation is queued.
                delay(4100L)
                grandma.resetState()
                grandma.setWorldPositionXZ(Vec2(target.data()[0] + 5f, target.data()[1] + 1f))
                queueAnimation("door_open/pan")
                finish()
            }
        }
    }
}
