package wander

import actions.MoveTo
import geom.Vec2
import village.dog.DogBase

/** The dog walks to a point up to 200 units to either side, then stays. */
class WanderScript : DogBase("wander") {
    override fun doStart() {
        val x = actor.getWorldX() + (random.nextFloat() * 2f - 1f) * 200f
        startWalking()
        enqueueCommand(MoveTo(Vec2(x, actor.getWorldZ())))
        playAnimation("walk/stay")
        advance()
    }
}
