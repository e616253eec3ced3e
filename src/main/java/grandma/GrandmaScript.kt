package grandma

import action.AnimationRequest
import actions.Delay
import app.telletra.PairScript
import village.arena.ScriptSpineActor

/**
 * A script of grandma's: queues waits and animations on her. [onStart] runs as it starts; [onTick]
 * each time its queue has run empty (a script that only waits queues a wait there and is asked
 * again after it); [onCancel] when it is cancelled.
 */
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

    protected open fun onStart() {
    }

    /** Without an override the script has done its work and finishes. */
    protected open fun onTick() {
        onRunFinished()
    }

    protected open fun onCancel() {
    }

    /** Whether grandma's base animations may be asked for while this script runs. */
    open fun canHandleRequest(baseAnim: String): Boolean {
        return true
    }

    /** Grandma takes up the activity she went to and plays it with her partner as [pair]. */
    fun startInteraction(pair: PairScript) {
        if (spineActor.goingActivity != null) spineActor.enterGoingActivity()
        pairScript = pair
    }

    override fun doStart() {
        super.doStart()
        onStart()
    }

    /** An injected AI (a pair's thinking) comes first; then the script's own [onTick]. */
    override fun onEnterHook() {
        if (generateSequence<ScriptSpineActor>(this) { it.parent as? ScriptSpineActor }.any { it.ai != null }) {
            super.onEnterHook()
        } else {
            onTick()
        }
    }

    override fun interrupt() {
        super.interrupt()
        onCancel()
    }
}
