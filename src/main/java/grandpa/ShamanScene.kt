/*
 * Drives grandpa's shaman dance with the "buben" prop, and cuts the dance short when rain arrives.
 * canSpawn keeps the scene out of rain and winter. onLoad loads the prop asynchronously and adds
 * it to the stage. queueActions moves grandpa near one of two node pairs, queues start, idle and
 * dance, attaches the prop, and only then subscribes to "rain". A rain event during any of the
 * shaman animations replaces the whole queue with a closing sequence. onDispose unsubscribes and
 * removes the prop.
 */
package grandpa

import geom.Vec2
import kotlin.random.Random
import spine.actor.SpineLandscapeActor
import action.AnimationRequest
import action.Idle
import village.action.MoveOffset
import village.action.Stand
import action.Wait
import events.EventBus

class ShamanScene : GrandpaBase("grandpa_shaman"), EventBus.EventListener {
    /**
     * Index order matters: 0 start, 1 finish, 2 idle, 3 dance, 4 joy jump. Code below picks
     * entries by index.
     */
    private val animations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    override val canSpawn: Boolean
        get() = !landscapeView.context.weather.rain && season != "winter"

    /**
     * Closing sequence: finish animation, wait, stand, walk home, then idle.
     */
    override fun buildActions() {
        enqueueCommand(AnimationRequest("schaman/finish"))
        enqueueCommand(Wait(2))
        enqueueCommand(Stand())
        enqueueCommand(homeAction())
        enqueueCommand(Idle())
    }

    override fun onLoad() {
        super.onLoad()
        val buben = SpineLandscapeActor(landscapeView)
        buben.setVisible(false)
        buben.setName("buben")
        buben.assetName = "grandpa"
        buben.atlasPath = "grandpa"
        buben.setSkinNames(arrayOf("buben.skel"))
        buben.setIdleAnimation("animation")
        buben.setScale(1f)
        // The prop is added to the stage only when loading completes, and only if the village
        // scene has not been disposed by then.
        buben.loadAsync { attachToStage(this, buben, it) }
    }

    fun onRainEvent(event: EventBus.Event) {
        // Only reacts while track 0 plays one of the shaman animations, so rain after the dance
        // has ended leaves the queue alone.
        if (event.type == "rain" && animations.contains(spineActor.trackAnimations[0])) {
            // Every queued action is dropped, including the walk home. That is why the home and
            // idle steps are queued again here after the joy jump.
            actionQueue.cancelAll()
            enqueueCommand(AnimationRequest(animations[1]))
            enqueueCommand(AnimationRequest(animations[4]))
            enqueueCommand(Wait(2))
            enqueueCommand(Stand())
            enqueueCommand(homeAction())
            enqueueCommand(Idle())
            condition.boost(0.5f)
        }
    }

    override fun onEvent(o: Any?) {
        // Unchecked cast: any payload that is not an EventBus.Event throws ClassCastException.
        onRainEvent(o as EventBus.Event)
    }

    override fun onDispose() {
        eventBus().unsubscribe(this)
        grandpaActor.removeProp("buben")
    }

    override fun queueActions() {
        // Picks one of two entries with equal chance: from node 2 toward node 0, or from node 3
        // toward node 1.
        val randomOffset = mapOf(2 to 0, 3 to 1).entries.random(Random)
        // A factor between 0.4 and 0.6.
        val walkLength = (0.4f + 0.2f * random.nextFloat())
        // The vector from the key node to the value node, scaled by walkLength. For example, a
        // walkLength of 0.5 gives half the distance between the two nodes.
        val moveOffset = getNavigation().node(randomOffset.value).position()
            .minus(getNavigation().node(randomOffset.key).position()).times(walkLength)

        // With flag 1, grandpa is spawned directly at the target node with the offset. Otherwise
        // he walks there from his current place.
        if (hasFlag(1)) {
            spawn(randomOffset.value, moveOffset.copy())
        } else {
            setupActor()
            if (condition.isStiff() && !grandpaActor.isBusy()) {
                enqueueCommand(StretchAction())
            }
            // For target node 1, he first goes to node 3, so both routes approach from the pair's
            // start node.
            if (randomOffset.value == 1) {
                enqueueCommand(MoveOffset(3, MoveOffset.Mode.MOVE))
            }
            enqueueCommand(MoveOffset(randomOffset.value, MoveOffset.Mode.MOVE_OFFSET).apply {
                offset = moveOffset.copy()
            })
        }

        enqueueCommand(AnimationRequest(animations[0]))
        enqueueCommand(AnimationRequest(animations[2]))
        enqueueCommand(AnimationRequest(animations[3]))
        // With 50% chance, a second idle follows the dance.
        if (random.nextBoolean()) {
            enqueueCommand(AnimationRequest(animations[2]))
        }

        grandpaActor.setHoldsProp(true)
        grandpaActor.animateProp(1, 0, "buben", null, 0f, 1f, Vec2(0f, -25f))
        super.queueActions()
        // Subscribing last means rain can only interrupt once the dance actions are already
        // queued.
        eventBus().subscribe("rain", this)
    }

    override fun resolveWalkAnim(walkAnim: String, pseudo3d: Boolean): String? {
        if (animations.contains(walkAnim)) {
            // Shaman animations use "rotation/0" in pseudo-3D mode and no walk animation
            // otherwise; every other animation defers to the base class.
            return if (pseudo3d) {
                "rotation/0"
            } else {
                null
            }
        }
        return super.resolveWalkAnim(walkAnim, pseudo3d)
    }

    companion object {
        private fun attachToStage(scene: ShamanScene, buben: SpineLandscapeActor, it: SpineLandscapeActor) {
            if (!scene.villageScene.isDisposed) {
                scene.villageScene.container().addChild(buben)
            }
        }
    }
}
