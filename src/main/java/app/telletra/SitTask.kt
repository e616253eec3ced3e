/*
 * Dog-side task that SitTaskFactory builds for a DogActivity. On enter, it goes on only if grandpa
 * and the dog are both active in the activity. If grandpa is not currently running it, the task is
 * replaced by StandbyScript. If either actor is not active, the task is cancelled. On start, flag
 * 1 puts the dog in the sit pose and places it at WalkToSpot right away. Without flag 1, it queues
 * a pose change and completes once the change is done. doFinish resets the pose.
 */
package app.telletra

import village.dog.DogBase
import village.dog.PoseChangeAction
import village.arena.Pose
import standby.StandbyScript
import task.Continuation

class SitTask(
    private val dogActivity: DogActivity
) : DogBase() {
    override fun doFinish() {
        getDog().resetPose()
    }

    private fun finishSit(ctx: Continuation) {
        getDog().completeAction()
    }

    override fun onEnterHook() {
        if (dogActivity.getGrandpa().isActivityActive(dogActivity.getActivityId()) && getDog().isActivityActive(
                dogActivity.getActivityId()
            )
        ) {
            if (dogActivity.getGrandpa().activity == dogActivity.getActivityId()) {
                return
            }
            this.replaceWith(StandbyScript())
            return
        }
        cancel()
    }

    override fun doStart() {
        if (hasFlag(1)) {
            setPose(Pose.SIT)
            dogActivity.WalkToSpot().applyTo(getDog())
            getDog().completeAction()
        } else {
            this.enqueueCommand(PoseChangeAction(Pose.SIT))
            this.addCallback(::finishSit)
        }
    }
}
