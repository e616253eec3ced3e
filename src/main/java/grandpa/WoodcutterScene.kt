/*
 * Makes grandpa chop wood, with sounds tied to animation events, collect the firewood prop, and
 * walk home. The character task is created lazily, and every animation played through
 * TintedAnimationState also recolours the tinted slots. queueActions subscribes to "rain" first,
 * then queues a random chop outcome, an optional idle and sweat, collection, a turn, a wait, a
 * walk to node 2 and the walk home. Rain prunes the animation requests from the queue. onDispose
 * unsubscribes, removes the firewood prop and clears the pseudo-Z that collection sets.
 */
package grandpa

import color.brightnessTransform
import geom.Vec2
import kotlin.math.sqrt
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineLandscapeActor
import spine.actor.TrackConfig
import action.Action
import action.AnimationRequest
import action.Done
import village.action.MoveOffset
import village.action.Stand
import action.Wait
import actorscript.ActorHelper
import village.arena.AnimTask
import village.arena.ScriptSpineActor
import village.arena.SpineAnimator
import village.arena.SpineScene
import events.EventBus

class WoodcutterScene : GrandpaBase("grandpa_woodcutter"), EventBus.EventListener {
    /**
     * Created on first access of character, so the AnimTask is not built until something asks for
     * it.
     */
    private val characterLazy: Lazy<WoodcutterCharacter> = lazy { WoodcutterCharacter() }

    override val character: SpineScene
        get() = characterLazy.value

    private val animationStateImpl = TintedAnimationState(this)

    override val animator: TintedAnimationState
        get() = animationStateImpl

    override fun buildActions() {
    }

    override fun onLoad() {
        super.onLoad()
        this.loadFirewood()
    }

    private fun loadFirewood() {
        val fw = SpineLandscapeActor(landscapeView)
        fw.setVisible(false)
        fw.setName("firewood")
        fw.assetName = "grandpa"
        fw.atlasPath = "grandpa"
        fw.setSkinNames(arrayOf("firewood.skel"))
        fw.setIdleAnimation("animation")
        fw.setScale(1f)
        fw.loadAsync { attachToStage(this, fw, it) }
    }

    fun onWeatherEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // Removes every queued AnimationRequest, and ChopSoundAction is one of them. Other
            // queued actions stay in their original order.
            actionQueue.removeWhere { isInterruptible(it) }
        }
    }

    override fun onEvent(o: Any?) {
        onWeatherEvent(o as EventBus.Event)
    }

    override fun onDispose() {
        eventBus().unsubscribe(this)
        grandpaActor.removeProp("firewood")
        // Resets the pseudo-Z that CollectFirewoodAction.onStart sets.
        spineActor.setPseudoZ(Float.NaN)
    }

    inner class ChopSoundAction(private val animName: String, private val soundName: String) : AnimationRequest(animName) {
        override fun onStart() {
            // Plays on track 0 without looping and keeps the entry. If play returns null, no
            // listener is set and the sound never plays.
            val e = this@WoodcutterScene.animator.play(0, animName, false).also { entry = it }
            // Play the sound when the animation fires its "snd" event
            e?.setListener { state, i, entry, s ->
                if (i != 5 || s != "snd") {
                    return@setListener
                }
                spineWrapper.playSound(soundName)

            }
        }
    }

    override fun queueActions() {
        // Subscribed before anything is queued, so rain can prune the queue from the very first
        // action.
        eventBus().subscribe("rain", this)
        enqueueCommand(AnimationRequest("woodcutter/choop_wood_start"))
        // The range is 0 to 4: two of the five values give a failed chop (40%), and three give a
        // successful chop (60%).
        when (Random.nextInt(0, 5)) {
            0 -> enqueueCommand(ChopSoundAction("woodcutter/choop_wood_fail", "chop_fail.ogg"))
            1 -> enqueueCommand(ChopSoundAction("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
            else -> {
                enqueueCommand(ChopSoundAction("woodcutter/choop_wood", "chop.ogg"))
                // Because && binds tighter than ||, phase 1 always adds the idle, phase 2 adds it
                // with a 33% chance, and any other phase never does.
                if (condition.phase() == 1 || condition.phase() == 2 && random.nextFloat() < 0.33f) {
                    enqueueCommand(AnimationRequest("woodcutter/choop_wood_idle"))
                }
            }
        }

        // The chance of sweating rises as energy falls. Energy 1 gives 0, energy 0.64 gives
        // sqrt(0.36) × 0.5 = 0.3, and energy 0 gives the maximum of 0.5. Energy above 1 yields
        // NaN, so the comparison fails and no sweat is queued.
        val tiredness = sqrt(1f - condition.energy()) * 0.5f
        if (random.nextFloat() < tiredness) {
            enqueueCommand(AnimationRequest("woodcutter/choop_sweat"))
        }

        enqueueCommand(AnimationRequest("woodcutter/choop_wood_finish"))
        // Collection follows the finish animation, and then grandpa turns, waits, walks to node 2
        // and goes home.
        enqueueCommand(CollectFirewoodAction())
        enqueueCommand(ActorHelper.Turn(2))
        enqueueCommand(Wait(2))
        enqueueCommand(MoveOffset(2, MoveOffset.Mode.MOVE))
        enqueueCommand(Stand())
        enqueueCommand(homeAction())
        enqueueCommand(Done())
    }

    override fun resolveWalkAnim(walkAnim: String, pseudo3d: Boolean): String? {
        return when (walkAnim) {
            "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect" -> "rotation/0"
            else -> super.resolveWalkAnim(walkAnim, pseudo3d)
        }
    }

    inner class CollectFirewoodAction : Action() {
        private val actionName = "collect"

        override fun onTick(f: Float) {
            // The prop move goes through fireOnce with 0 and the tick value, instead of running
            // unconditionally on every tick.
            fireOnce(0, f) { this.moveFirewoodToPile(this@WoodcutterScene) }
        }

        override fun onStart() {
            animator.play(0, "woodcutter/choop_wood_collect", false)
            // Sets the depth to node 35's second coordinate plus 1. Node 35 is the same node the
            // character task uses, and onDispose clears the value back to NaN.
            spineActor.setPseudoZ(nav.node(35).position().data()[1] + 1f)
        }

        fun getActionName() = actionName

        private fun moveFirewoodToPile(scene: WoodcutterScene) {
            scene.grandpaActor.animateProp(0, 2, "firewood", null, 0f, 1f, Vec2(0f), Vec2(-10f, -91f), 0.5f)
        }
    }

    /**
     * The AnimTask for this scene: node 35, offset -1, priority 1, enabled from construction, and
     * owned by the enclosing WoodcutterScene.
     */
    private inner class WoodcutterCharacter : AnimTask() {
        init {
            setNodeId(35)
            setOffset(-1f)
            setPriority(1)
            setEnabled(true)
        }

        override fun getOwner(): Any = this@WoodcutterScene
    }

    inner class TintedAnimationState(script: ScriptSpineActor) : SpineAnimator(script) {
        override fun play(track: Int, animDesc: TrackConfig): SpineTrackEntry? {
            val entry = super.play(track, animDesc)

            // Tint the slots one way for the base "/0" animation and the other way for the rest
            val grayMat: Float = if (animDesc.name == this@WoodcutterScene.spineActor.baseActivity + "/0") 1f else -1f

            // Runs after every play through this animator, so the slot tint always follows the
            // most recently played animation.
            for (sl in GrandpaBase.tintedSlots()) {
                this@WoodcutterScene.spineObject.setSlotColorTransform(sl, brightnessTransform(grayMat))
            }

            return entry
        }
    }

    companion object {
        private fun attachToStage(scene: WoodcutterScene, fw: SpineLandscapeActor, it: SpineLandscapeActor) {
            if (!scene.villageScene.isDisposed) {
                scene.villageScene.container().addChild(fw)
            }
        }

        private fun isInterruptible(it: Action): Boolean {
            // ChopSoundAction extends AnimationRequest, so the first check already covers it.
            return it is AnimationRequest || it is ChopSoundAction
        }
    }
}
