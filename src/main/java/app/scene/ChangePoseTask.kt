/*
 * Action that moves the cat from its current pose to a target pose. It queues each transition
 * animation along the way, followed by a callback that records the new pose, and then finishes at
 * once. The queued steps run right after it within the same script.
 */
package app.scene

import animal.CatPose
import action.Action
import actions.Callback as CallbackAction
import action.AnimationRequest as PlayAnimation

class ChangePoseTask(private val targetPose: CatPose) : Action() {

    override val name: String get() {
        return "CatChangePose"
    }

    val cat: CatActor get() = script.actor as CatActor

    override fun onStart() {
        var pose: CatPose = cat.getPose()
        // Asking for the pose the cat already has queues nothing.
        if (pose == this.targetPose) {
            finish()
            return
        }
        // Poses are ordered STAND < SIT < LIE < LIE_BACK; step through the ones in between
        var ticking = pose
        val actions: MutableList<Action> = ArrayList()
        // Going up from STAND to LIE_BACK queues stand_to_sit, then sit_to_rest (moving ticking to
        // LIE), then rest_to_back. Going from STAND to SIT queues only stand_to_sit.
        if (ticking < this.targetPose) {
            if (ticking == CatPose.STAND) {
                actions.add(PlayAnimation("pose_change/stand_to_sit"))
            }
            if (ticking <= CatPose.SIT) {
                if (this.targetPose >= CatPose.LIE) {
                    actions.add(PlayAnimation("pose_change/sit_to_rest"))
                    ticking = CatPose.LIE
                }
            }
            if (ticking == CatPose.LIE) {
                if (this.targetPose == CatPose.LIE_BACK) {
                    actions.add(PlayAnimation("pose_change/rest_to_back"))
                }
            }
        } else if (ticking > this.targetPose) {
            // Going down from LIE_BACK to STAND queues back_to_rest, then rest_to_sit, then
            // sit_to_stand. ticking stays at LIE after rest_to_sit, and the check at 277 still
            // matches because LIE ≥ SIT.
            if (ticking == CatPose.LIE_BACK) {
                if (this.targetPose <= CatPose.LIE) {
                    actions.add(PlayAnimation("pose_change/back_to_rest"))
                    ticking = CatPose.LIE
                }
            }
            if (ticking == CatPose.LIE) {
                if (this.targetPose <= CatPose.SIT) {
                    actions.add(PlayAnimation("pose_change/rest_to_sit"))
                }
            }
            if (ticking >= CatPose.SIT && this.targetPose == CatPose.STAND) {
                actions.add(PlayAnimation("pose_change/sit_to_stand"))
            }
        }
        // The pose is recorded only after the animations, because the callback is last in the
        // list.
        actions.add(CallbackAction { cat.setPose(targetPose) })
        // The transitions run before anything already queued
        actions.asReversed().forEach { script.addNext(it) }
        finish()
    }
}
