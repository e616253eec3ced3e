package grandma

import action.AnimationRequest
import actions.Delay
import village.arena.ScriptSpineActor

/** A script of grandma's: queues waits and animations on her; [onCancel] runs when it is cancelled. */
abstract class GrandmaScript(id: String) : ScriptSpineActor(id) {
    val grandmaActor: Grandma get() = actor as Grandma

    /** Waits [ms] milliseconds. */
    fun delay(ms: Long) {
        enqueueCommand(Delay(ms))
    }

    /** Plays [name] on track 0 to its end. */
    fun queueAnimation(name: String) {
        enqueueCommand(AnimationRequest(name))
    }


    protected open fun onCancel() {
    }

    /** Whether grandma may be asked for a base animation (an activity) while this script runs. */
    open fun acceptsBaseAnim(baseAnim: String): Boolean {
        return true
    }


    override fun interrupt() {
        super.interrupt()
        onCancel()
    }

    /** Whether the script keeps [baseAnim] from being played now. */
    open fun isBlocked(baseAnim: String): Boolean = false

    /** Binds grandma and her partner to the pair scene [pair]: it takes both their scripts. */
    fun bindTelleTra(pair: app.telletra.PairScript) {
        pair.start()
    }
}
