package scripts

import actions.MoveTo
import village.arena.Destination
import village.arena.ScriptSpineActor

/** Takes the actor to [target] and finishes there. */
class ScriptAction(private val target: Destination) : ScriptSpineActor("goTo") {
    override fun doStart() {
        super.doStart()
        enqueueCommand(MoveTo(target.position))
        advance()
    }
}
