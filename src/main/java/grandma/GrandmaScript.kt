package grandma

import action.AnimationRequest
import actions.Delay
import village.arena.ScriptSpineActor

/** A script of grandma's: queues waits and animations on her. */
abstract class GrandmaScript(id: String) : ScriptSpineActor(id) {
    fun getGrandma(): Grandma = actor as Grandma

    /** Waits [ms] milliseconds. */
    fun delay(ms: Long) {
        enqueueCommand(Delay(ms))
    }

    /** Plays [name] on track 0 to its end. */
    fun animate(name: String) {
        enqueueCommand(AnimationRequest(name))
    }
}
