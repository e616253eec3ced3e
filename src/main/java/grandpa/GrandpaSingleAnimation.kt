/*
 * Plays one fixed animation and holds grandpa there. doStart queues the request, stops the actor
 * and shows him, and doDispose clears all tracks. For "sleigh/idle" it also starts a
 * random-forward sequence and gives the matching head animations a random time scale between 7 and
 * 14.
 */
package grandpa

import actorscript.AnimationPlayer
import grandpastate.GrandpaConstants
import action.AnimationRequest
import util.ArrayUtil

class GrandpaSingleAnimation(private val animation: String) : GrandpaBase("grandpa_single_animation") {
    private val idleAnims = arrayOf("sleigh/idle")

    override fun doDispose() {
        spineActor.clearAllTracks()
    }

    override fun doStart() {
        enqueueCommand(AnimationRequest(animation, false, true))
        if (animation == idleAnims[0]) {
            getSpine().playSequence(AnimationPlayer.Mode.RANDOM_FORWARD)
        }
        // The actor is stopped and shown right after the request is queued.
        stopActor()
        getDisplay().setVisible(true)
    }

    override fun getHeadTimeScale(headAnim: String): Float {
        if (animation == idleAnims[0]) {
            return if (headAnim == GrandpaConstants.headAnimations[1] || headAnim == "head") {
                ArrayUtil.randomRange(7f, 14f)
            } else {
                1f
            }
        }
        return super.getHeadTimeScale(headAnim)
    }
}
