package village.dog

import action.Action
import village.arena.Pose

/** Takes the dog from its pose to [pose] with the pose_change clip between them. */
class PoseChangeAction(private val pose: Pose) : Action() {
    override fun onStart() {
        val dog = script.actor as Dog
        val from = dog.pose
        dog.pose = pose
        if (from == pose) {
            finish()
            return
        }
        script.animator.play(0, "pose_change/${from.name.lowercase()}_to_${pose.name.lowercase()}", false)
    }

    override fun onTick(dt: Float) {
        advanceTrack(0, dt)
    }
}
