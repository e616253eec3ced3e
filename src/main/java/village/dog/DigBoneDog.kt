/*
 * Ends a bone scene: it stands the dog up, empties the mouth attachment and plays the bone-end
 * animation, and a callback then clears the mouth item and sets a destination 40 units along the
 * dog's facing.
 */
package village.dog

import action.SetAttachmentAction
import task.Continuation
import util.DirectionHelper
import village.arena.Destination
import village.arena.Pose

class DigBoneDog : DogBase() {

    override fun doStart() {
        setPose(Pose.STAND)
        enqueueCommand(SetAttachmentAction("mouth", ""))
        playAnimation("scene/digs/bone_end")
        addCallback { spawnDigEffect(it) }
        advance()
    }

    private fun spawnDigEffect(it: Continuation) {
        getDog().setMouthItem(Dog.MouthItem.NONE)
        // Example: at x = 100 with a direction sign of 1, the destination is x = 140 at the dog's
        // ground Z; a sign of -1 gives x = 60.
        getDog().setDestination(Destination(
                getDog().getWorldX() + DirectionHelper.sign(getDog().direction) * 40f,
                getDog().getGroundZ()
        ))
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        return 0.0f
    }
}
