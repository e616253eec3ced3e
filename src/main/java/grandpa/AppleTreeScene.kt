/*
 * Scripts a character's visit to a tree: on entry it fills the action queue with a random,
 * season-dependent run of kicks, shakes and apple clips, each run as a TreeAction or
 * ShakeMegaAction. Each action starts a character clip from clipNames, a tree animation from
 * trackNames on the 'tree_spn' child, and in autumn or winter an overlay from winterAnims on the
 * 'tree_add' actor. Its tick eases the character toward nav node 8 and keeps the overlay beside it
 * until both track-0 animations finish, then loops the tree's idle. Between onEnter and onExit a
 * 'rain' subscription can replace the queue with an umbrella-and-shelter sequence that ends in a
 * leave. The index helpers turn action ids into per-season indices into the three name arrays, so
 * the arrays' orders must stay in step with them.
 */
package grandpa

import action.Action
import actions.Delay
import action.LeaveAction
import action.ShelterAction
import color.ColorMath as ColorTransformUtil
import util.Debug
import events.EventBus as EventDispatcher
import geom.Vec2 as Vector2
import geom.Vec3 as Vector3
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneElement
import script.Behavior
import script.SpotBehavior
import spine.actor.SpineLandscapeActor as SpineActor
import kotlin.math.exp

/**
 * Implements EventListener so that the rain subscription made in onEnter reaches onEvent.
 */
class AppleTreeScene : GrandpaBase("grandpa_apple_tree"), EventDispatcher.EventListener {

    /**
     * Built on the first read of state, so the TreeBehavior and its init settings exist only once
     * something reads state.
     */
    private val _behavior = lazy { createBehavior() }

    /**
     * Overlay actor created in onEnter and null before that, which is why every use goes through
     * ?. and never !!; it is separate from the 'tree_spn' child returned by findTreeActor.
     */
    private var treeActor: SpineActor? = null

    /**
     * Character clips, indexed by trackIndexFor: ids 0-4, 7 and 8 map to themselves, and in winter
     * 0 maps to 5 (kick_the_winter_tree) and 2 maps to 6 (shake_winter_tree_mega). Indices 3 and 8
     * also drive getTransitionDelay.
     */
    private val clipNames = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat",
    )

    /**
     * Tree animations, indexed by seasonAnimIndex or by ShakeMegaAction's own choice; index 8,
     * idle, is looped by playIdleWhenDone once an action's clips end.
     */
    private val trackNames = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle",
    )

    /**
     * Overlay animations, indexed by seasonShakeIndex: 0 is the winter kick, 1 the autumn mega
     * shake, 2 the winter mega shake. Entry 2 is also the animation the overlay is created with.
     */
    private val winterAnims = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega",
    )

    /**
     * Only these seasons can queue TreeAction(1) in onEnter's last branch and end with the
     * collection clip followed by juggle or eat.
     */
    private val summerSeasons: List<String> = listOf(
        "summer",
    )

    override val state: Behavior
        get() = _behavior.value

    override fun onEnterHook() {
        advance()
    }

    /**
     * Undoes onEnter: rain stops reaching this scene, and ?. keeps the hide step harmless when no
     * overlay was created.
     */
    override fun onExit() {
        eventBus().setState("tree_shake")
        eventBus().unsubscribe(this)
        getTreeObject()?.setVisible(false)
    }

    /**
     * The cast is unchecked, so a payload that is not an EventDispatcher.Event throws here instead
     * of being ignored; handleRainEvent filters by type.
     */
    override fun onEvent(e: Any?) {
        handleRainEvent(e as EventDispatcher.Event)
    }

    override fun onEnter() {
        playUmbrellaAnimation()
        // Actions show the overlay with setVisible(true) only when seasonShakeIndex returns a
        // non-negative index.
        treeActor = createSpineActor("tree_add", winterAnims[2], 1.0f)
        run {
            // n comes from nextInt(1, 4) and is never below 1, so while (n >= 0) never ends by
            // itself; the break at i == n makes the body run n + 1 times. For example, n = 2
            // queues three kicks, each followed half the time by TreeAction(4), the
            // look_in_the_sky clip.
            var i = 0
            val n = random.nextInt(1, 4)
            while (n >= 0) {
                enqueueCommand(TreeAction(actionId = 0))
                if (random.nextBoolean()) {
                    enqueueCommand(TreeAction(actionId = 4))
                }
                if (i == n) break
                i += 1
            }
        }

        // In winter the apple slots on the main tree get ColorTransformUtil.create(0f), then n + 1
        // plain shakes and one TreeAction(2), which the index helpers send to the winter clips.
        if (season == "winter") {
            getTreeSpineObject().setSlotColorTransform("apple_1", ColorTransformUtil.create(0f))
            getTreeSpineObject().setSlotColorTransform("apple_2", ColorTransformUtil.create(0f))
            var i = 0
            val n = random.nextInt(1, 4)
            while (n >= 0) {
                enqueueCommand(TreeAction(actionId = 1))
                if (i == n) break
                i += 1
            }
            enqueueCommand(TreeAction(actionId = 2))
        } else if (listOf(
                "spring", "naked"
            ).contains(season)
        ) {
            // Spring and naked trees get the same apple-slot transform as winter, and nothing is
            // queued beyond the first loop's kicks.
            getTreeSpineObject().setSlotColorTransform("apple_1", ColorTransformUtil.create(0f))
            getTreeSpineObject().setSlotColorTransform("apple_2", ColorTransformUtil.create(0f))
        } else {
            var i = 0
            // In every other season, n comes from nextInt(3, 7), so there are at least four picks.
            val n = random.nextInt(3, 7)
            while (n >= 0) {
                var num = random.nextInt(3)
                // Outside summerSeasons a roll of 0 becomes 1, so those seasons choose
                // TreeAction(2) two times in three and ShakeMegaAction otherwise, and never
                // TreeAction(1).
                if (num == 0 && !summerSeasons.contains(season)) {
                    num = 1
                }
                when (num) {
                    0 -> enqueueCommand(TreeAction(actionId = 1))
                    1 -> enqueueCommand(TreeAction(actionId = 2))
                    2 -> enqueueCommand(ShakeMegaAction())
                }
                if (i == n) break
                i += 1
            }

            // Summer ends with collection (7) and then juggle (3) or eat (8); these ids are not
            // below 3, so they play only the character clip.
            if (summerSeasons.contains(season)) {
                enqueueCommand(TreeAction(actionId = 7))
                if (random.nextBoolean()) {
                    enqueueCommand(TreeAction(actionId = 3))
                } else {
                    enqueueCommand(TreeAction(actionId = 8))
                }
            }
        }

        // Announces the scene with capture allowed; onExit later sets the bus state to this same
        // name.
        eventBus().dispatch(
            EventDispatcher.Event(
                "tree_shake",
                this@AppleTreeScene,
                isCaptureAllowed = true
            )
        )
        // Rain handling starts here and stops at the unsubscribe in onExit.
        eventBus().subscribe("rain", this)
    }

    fun handleRainEvent(e: EventDispatcher.Event) {
        // Only 'rain' is handled. While the current action is HomeInBehavior or LeaveAction, the
        // queue is left as it is.
        if (e.type != "rain") return
        if (listOf(
                GrandpaActor.HomeInBehavior::class,
                LeaveAction::class
            ).contains(actionQueue.currentType())
        ) {
            return
        }
        // In any other case the remaining tree actions are dropped and replaced, in this order, by
        // umbrella open, Delay(2000), umbrella close, shelter, createReturnAction's action, and
        // leave.
        actionQueue.cancelAll()
        enqueueCommand(UmbrellaOpenAction())
        enqueueCommand(Delay(2000))
        enqueueCommand(UmbrellaCloseAction())
        enqueueCommand(ShelterAction())
        enqueueCommand(createReturnAction())
        enqueueCommand(LeaveAction())
    }

    /**
     * Any tree-scene clip maps to rotation/0 when going forward and to null when going backward;
     * other names defer to the base class.
     */
    override fun getWalkAnimation(walkAnim: String, isForward: Boolean): String? {
        val contains = clipNames.contains(walkAnim)
        return if (contains) {
            if (isForward) "rotation/0" else null
        } else {
            super.getWalkAnimation(walkAnim, isForward)
        }
    }

    /**
     * Starting juggle apples or eat gets no transition delay, whatever clip is current.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        val isApple = next == clipNames[3] || next == clipNames[8]
        return if (isApple) 0f else super.getTransitionDelay(cur, next)
    }

    private fun createBehavior(): TreeBehavior = TreeBehavior()

    /**
     * Throws if the container has no 'tree_spn' child or that child is not a SpineActor, so
     * onEnter's apple tinting, tree animations and playIdleWhenDone all need it present.
     */
    private fun findTreeActor(): SpineActor = container.getChildByName("tree_spn") as SpineActor

    private fun getTreeObject(): SpineObject? = treeActor?.spine

    private fun getTreeSpineObject(): SpineObject = findTreeActor().spine

    /**
     * Changes only ids 0 and 2, and only in winter. For example, a winter kick 0 becomes 5, a
     * winter mega shake 2 becomes 6, and an autumn 0 stays 0.
     */
    private fun trackIndexFor(actionId: Int): Int {
        var trackIndex = actionId
        when (actionId) {
            0 -> if (season == "winter") trackIndex = 5
            2 -> if (season == "winter") trackIndex = 6
        }
        return trackIndex
    }

    /**
     * 0 becomes 4 in autumn and 6 in winter; 2 and 3 become 5 or 7 in those seasons; other ids, 1
     * included, pass through. For example, autumn TreeAction(2) plays shake_autumn_tree_mega.
     */
    private fun seasonAnimIndex(actionId: Int): Int {
        var animIndex = actionId
        if (animIndex == 0) {
            animIndex = when (season) {
                "autumn" -> 4
                "winter" -> 6
                else -> animIndex
            }
        } else if (animIndex in 2..3) {
            animIndex = when (season) {
                "autumn" -> 5
                "winter" -> 7
                else -> animIndex
            }
        }
        return animIndex
    }

    /**
     * Returns -1 for no overlay. Kicks and plain shakes get an overlay only in winter (0), and
     * mega shakes get one in autumn (1) or winter (2). Every season except autumn and winter gets
     * -1 for all ids.
     */
    private fun seasonShakeIndex(actionId: Int): Int {
        return when (actionId) {
            0, 1 -> if (season == "winter") 0 else -1
            in 2..3 -> when (season) {
                "autumn" -> 1
                "winter" -> 2
                else -> -1
            }
            else -> -1
        }
    }

    /**
     * Spot behavior that reports the outer scene as its element; its settings are fixed in init.
     */
    private inner class TreeBehavior : SpotBehavior() {
        override val mc: SceneElement
            get() = this@AppleTreeScene

        init {
            // 8 is also the nav node that both actions steer toward in onTick.
            x = 8
            weight = -1f
            setMode(1)
        }
    }

    /**
     * Ids below 3 also animate the main tree and possibly the overlay; any other id plays only the
     * character clip.
     */
    inner class TreeAction(private val actionId: Int) : Action() {
        private val label = "action($actionId)"

        override val name: String
            get() = label

        override fun onStart() {
            // Writes zero into velocity components 0 and 2 through data() and leaves component 1
            // untouched.
            val velocity = motionParams.velocity()
            val zero = Vector2(0f)
            velocity.data()[0] = zero.data()[0]
            velocity.data()[2] = zero.data()[1]
            val trackIndex = trackIndexFor(this.actionId)
            // The returned entry may be null, so each listener is attached with ?. .
            val entry = spineWrapper.runCallbackIfActive(
                0,
                clipNames[trackIndex],
                false
            )
            // The sound depends on the clip index: kicks (0, 5), plain shake (1), mega shakes (2,
            // 6); every other clip gets no listener.
            when (trackIndex) {
                0, 5 -> entry?.setListener { animationState, index, data, value ->
                    playKickSound(this@AppleTreeScene, animationState, index, data, value)
                }

                1 -> entry?.setListener { animationState, index, data, value ->
                    playShakeSound(this@AppleTreeScene, animationState, index, data, value)
                }

                2, 6 -> entry?.setListener { animationState, index, data, value ->
                    playShakeSound2(this@AppleTreeScene, animationState, index, data, value)
                }
            }
            // Ids 0-2 also drive the main tree, scaled by Debug.timeSpeed(), with the kick2 sound
            // listener.
            if (this.actionId < 3) {
                val animIndex = seasonAnimIndex(this.actionId)
                val spineObject = getTreeSpineObject()
                val trackEntry = spineObject.setAnimation(0, trackNames[animIndex], false, false)
                trackEntry.setTimeScale(Debug.timeSpeed())
                trackEntry.setListener { animationState, index, data, value ->
                    playKick2Sound(this@AppleTreeScene, animationState, index, data, value)
                }
                val seasonIndex = seasonShakeIndex(this.actionId)
                // The overlay takes the character's scale and plays its season animation on track
                // 0.
                if (seasonIndex >= 0) {
                    treeActor?.setVisible(true)
                    treeActor?.setScale(actor.getScale())
                    getTreeObject()?.setAnimation(0, winterAnims[seasonIndex], false, false)
                }
            }
        }

        override fun onTick(delta: Float) {
            // Blends x toward node 8, and z toward one unit short of it, by the factor exp(-2 *
            // delta). At delta 0.5 the factor is about 0.37, so about 63% of the remaining gap
            // closes in that tick.
            val targetPos = nav.node(8).position()
            val vec = actor
            vec.setWorldX(
                targetPos.data()[0] + (actor.getWorldX() - targetPos.data()[0]) * exp(-delta * 2f)
            )
            // the actor settles one unit in front of the spot
            vec.setWorldZ(
                targetPos.data()[1] - 1f + (actor.getWorldZ() - (targetPos.data()[1] - 1f)) * exp(-delta * 2f)
            )
            // Velocity, unlike position, shrinks by a fixed 0.7 per tick, so how fast it decays
            // depends on how many ticks run.
            val mp = motionParams
            val velocity = mp.velocity()
            mp.setVelocity(
                Vector3(velocity.data()[0] * 0.7f, velocity.data()[1] * 0.7f, velocity.data()[2] * 0.7f)
            )
            // playIdleWhenDone goes to waitUntil each tick; it returns true only once both track-0
            // animations are complete, and at that point the tree switches to idle.
            waitUntil(delta) {
                playIdleWhenDone(this@AppleTreeScene)
            }
            // The overlay follows the character every tick, one unit lower in z.
            treeActor?.setWorldX(actor.getWorldX())
            treeActor?.setWorldY(actor.getWorldY())
            treeActor?.setWorldZ(actor.getWorldZ() - 1f)
        }

        /**
         * A missing entry on either track counts as complete. The idle loop passes true as the
         * third argument, where the one-shot calls pass false.
         */
        private fun playIdleWhenDone(scene: AppleTreeScene): Boolean {
            val trackEntry = scene.spineActor.trackEntries[0]
            val trackState = scene.getTreeSpineObject().getState().getCurrent(0)
            if (trackEntry != null && !trackEntry.isComplete() ||
                trackState != null && !trackState.isComplete()
            ) {
                return false
            }
            val spineObject = scene.getTreeSpineObject()
            val newTrackEntry = spineObject.setAnimation(0, scene.trackNames[8], true, false)
            newTrackEntry.setTimeScale(Debug.timeSpeed())
            return true
        }

        private fun playKickSound(
            scene: AppleTreeScene,
            animationState: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String,
        ) {
            // Plays kick.ogg only when the callback reports track index 5 and event name snd; the
            // other three handlers use the same test.
            if (trackIndex == 5 && eventName == "snd") {
                scene.soundPlayer.play(
                    scene.soundPlayer.createSound("kick.ogg")
                )
            }
        }

        private fun playShakeSound(
            scene: AppleTreeScene,
            animationState: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String,
        ) {
            if (trackIndex == 5 && eventName == "snd") {
                scene.soundPlayer.play(
                    scene.soundPlayer.createSound("treeshake.ogg")
                )
            }
        }

        private fun playShakeSound2(
            scene: AppleTreeScene,
            animationState: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String,
        ) {
            if (trackIndex == 5 && eventName == "snd") {
                scene.soundPlayer.play(
                    scene.soundPlayer.createSound("treeshake2.ogg")
                )
            }
        }

        /**
         * This handler listens on the main tree's animation; the other three listen on the
         * character clip.
         */
        private fun playKick2Sound(
            scene: AppleTreeScene,
            animationState: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String,
        ) {
            if (trackIndex == 5 && eventName == "snd") {
                scene.soundPlayer.play(
                    scene.soundPlayer.createSound("kick2.ogg")
                )
            }
        }
    }

    /**
     * Works like TreeAction(2), except that outside autumn and winter the tree plays
     * shake_apple_tree_mega2 (index 3) instead of index 2, and the shake2 listener is attached
     * whatever clip trackIndexFor(2) selects.
     */
    inner class ShakeMegaAction : Action() {
        private val label = "shakeMega2"

        override val name: String
            get() = label

        override fun onStart() {
            val velocity = motionParams.velocity()
            val zero = Vector2(0f)
            velocity.data()[0] = zero.data()[0]
            velocity.data()[2] = zero.data()[1]
            val trackIndex = trackIndexFor(2)
            val entry = spineWrapper.runCallbackIfActive(
                0,
                clipNames[trackIndex],
                false
            )
            entry?.setListener { animationState, index, data, value ->
                playShakeSound2(this@AppleTreeScene, animationState, index, data, value)
            }
            val animIndex = when (season) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }
            val spineObject = getTreeSpineObject()
            val trackEntry = spineObject.setAnimation(0, trackNames[animIndex], false, false)
            trackEntry.setTimeScale(Debug.timeSpeed())
            trackEntry.setListener { animationState, index, data, value ->
                playKick2Sound(this@AppleTreeScene, animationState, index, data, value)
            }
            // Shows the autumn mega overlay in autumn and the winter one in winter. onEnter queues
            // this action only outside winter, spring and naked, so from there only autumn shows
            // an overlay.
            val seasonIndex = seasonShakeIndex(2)
            if (seasonIndex >= 0) {
                treeActor?.setVisible(true)
                treeActor?.setScale(actor.getScale())
                getTreeObject()?.setAnimation(0, winterAnims[seasonIndex], false, false)
            }
        }

        /**
         * Repeats TreeAction.onTick's settle, damping and overlay follow; the two copies must
         * change together for both actions to move alike.
         */
        override fun onTick(delta: Float) {
            val targetPos = nav.node(8).position()
            val vec = actor
            vec.setWorldX(
                targetPos.data()[0] + (actor.getWorldX() - targetPos.data()[0]) * exp(-delta * 2f)
            )
            // the actor settles one unit in front of the spot
            vec.setWorldZ(
                targetPos.data()[1] - 1f + (actor.getWorldZ() - (targetPos.data()[1] - 1f)) * exp(-delta * 2f)
            )
            val mp = motionParams
            val velocity = mp.velocity()
            mp.setVelocity(
                Vector3(velocity.data()[0] * 0.7f, velocity.data()[1] * 0.7f, velocity.data()[2] * 0.7f)
            )
            waitUntil(delta) {
                playIdleWhenDone(this@AppleTreeScene)
            }
            treeActor?.setWorldX(actor.getWorldX())
            treeActor?.setWorldY(actor.getWorldY())
            treeActor?.setWorldZ(actor.getWorldZ() - 1f)
        }

        /**
         * Uses the same completion test and idle switch as TreeAction's copy.
         */
        private fun playIdleWhenDone(scene: AppleTreeScene): Boolean {
            val trackEntry = scene.spineActor.trackEntries[0]
            val trackState = scene.getTreeSpineObject().getState().getCurrent(0)
            if (trackEntry != null && !trackEntry.isComplete() ||
                trackState != null && !trackState.isComplete()
            ) {
                return false
            }
            val spineObject = scene.getTreeSpineObject()
            val newTrackEntry = spineObject.setAnimation(0, scene.trackNames[8], true, false)
            newTrackEntry.setTimeScale(Debug.timeSpeed())
            return true
        }

        private fun playKick2Sound(
            scene: AppleTreeScene,
            animationState: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String,
        ) {
            // Plays kick2.ogg under the same track-5, snd guard as TreeAction's handlers.
            if (trackIndex == 5 && eventName == "snd") {
                scene.soundPlayer.play(
                    scene.soundPlayer.createSound("kick2.ogg")
                )
            }
        }

        private fun playShakeSound2(
            scene: AppleTreeScene,
            animationState: SpineAnimationState,
            trackIndex: Int,
            entry: SpineTrackEntry,
            eventName: String,
        ) {
            // Plays treeshake2.ogg under the same track-5, snd guard as TreeAction's handlers.
            if (trackIndex == 5 && eventName == "snd") {
                scene.soundPlayer.play(
                    scene.soundPlayer.createSound("treeshake2.ogg")
                )
            }
        }
    }

    companion object
}
