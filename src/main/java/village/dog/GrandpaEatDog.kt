/*
 * Plays a grandpa eating scene: it stands the dog up, empties the mouth attachment and plays the
 * eating animation, then clears the mouth item in a callback and again on finish.
 */
package village.dog

import action.SetAttachmentAction
import task.Continuation
import village.arena.Pose

class GrandpaEatDog : DogBase() {

    companion object {}

    override fun doFinish() {
        // This also clears the mouth item when the script finishes without the callback having
        // run.
        getDog().setMouthItem(Dog.MouthItem.NONE)
    }

    override fun doStart() {
        setPose(Pose.STAND)

        enqueueCommand(SetAttachmentAction("mouth", ""))

        playAnimation("grandpa/eat/eat_one_sosiska")

        addCallback { resetMouth(it) }

        advance()
    }

    private fun resetMouth(it: Continuation) {
        getDog().setMouthItem(Dog.MouthItem.NONE)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        return 0.0f
    }
}
