package pose

import actions.MoveTo
import village.arena.SpineScene
import village.dog.DogBase

/** The dog walks to the spot of [target] and takes up its end there. */
class DogWalkScript(private val target: SpineScene) : DogBase("dogWalk") {
    override fun doStart() {
        super.doStart()
        target.spot(nav, worldPosition)?.let { enqueueCommand(MoveTo(it)) }
        addCallback { target.onArrive(spineActor) }
        advance()
    }
}
