/*
 * Starts a dog bone scene in one of two ways: a short happy-back animation alone, or a start
 * animation followed by a looped idle, a bone in the mouth and a callback that records the bone on
 * the dog.
 */
package village.dog

import action.PlayAnimationAction
import action.SetAttachmentAction
import task.Continuation
import util.ArrayUtil
import kotlin.random.Random

class BoneStartDog : DogBase() {

    override fun doStart() {
        // About one start in five takes this branch, and its return skips the idle, attachment and
        // callback below, so the dog's mouth item stays unchanged.
        if (Random.nextFloat() < 0.2f) {
            playAnimation(ArrayUtil.randomElement(arrayOf("scene/digs/bone_start_happy_back", "scene/digs/bone_start_happy_back_lick", "scene/digs/bone_start_happy_back_sniff")))
            advance()
            return
        }

        playAnimation(if (Random.nextBoolean()) "scene/digs/bone_start" else "scene/digs/bone_start_happy")

        val idle = PlayAnimationAction("idle/default")
        idle.setLooped(true)
        enqueueCommand(idle)

        enqueueCommand(SetAttachmentAction("mouth", "bone_1"))

        // holdBone ignores its Continuation; it marks the dog as carrying a bone and clears its
        // destination.
        addCallback { holdBone(it) }
        advance()
    }

    private fun holdBone(it: Continuation) {
        getDog().setMouthItem(Dog.MouthItem.BONE)
        getDog().setDestination(null)
    }

    /**
     * Returns zero for every pair, replacing the DogBase table.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        return 0.0f
    }
}
