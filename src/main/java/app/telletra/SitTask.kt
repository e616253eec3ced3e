package app.telletra

import village.dog.DogBase
import village.dog.PoseChangeAction
import pose.Pose
import standby.StandbyScript
import task.Continuation

/**
 * This keeps the dog seated only while the grandpa is in this activity.
 */
class SitTask(
    private val dogActivity: DogActivity
) : DogBase() {
    override fun onDispose() {
        // The pose is restored however the task ends.
        dog.resetPose()
    }

    private fun finishSit(ctx: Continuation) {
        dog.completeAction()
    }

    override fun onTick() {
        // If either actor has lost the activity, the task is cancelled. If both still have it but
        // the grandpa's active activity is a different one, the dog switches to standby.
        if (dogActivity.getGrandpa().hasActivity(dogActivity.getActivityId()) && dog.hasActivity(
                dogActivity.getActivityId()
            )
        ) {
            if (dogActivity.getGrandpa().activeActivityId() == dogActivity.getActivityId()) {
                return
            }
            this.replaceWith(StandbyScript())
            return
        }
        cancel()
    }

    override fun onStart() {
        // When bit 0 of startFlags is set, the dog snaps straight into the sit pose and finishes
        // at once. Otherwise the pose change is animated.
        if ((startFlags() and 1u) != 0u) {
            dog.setPose(Pose.SIT)
            app.telletra.WalkToSpot().applyTo(dog)
            dog.completeAction()
        } else {
            this.add(PoseChangeAction(Pose.SIT))
            this.addCallback(::finishSit)
        }
    }
}
