package actions

import action.Action
import rs.lib.mp.gl.actor.ActorScript
import rs.core.p
import script.Script
import village.arena.ScriptSpineActor

/**
 * Runs [child] inside the queue's script, on the same actor, until it finishes; then calls
 * [callback]. The child's queue is ticked from here, since only a root script ticks its own.
 */
class RunScript(val child: Script, private val callback: ((Script) -> Unit)? = null) : Action() {
    override val name: String
        get() = "runScript($child)"

    override fun onStart() {
        child.parent = script
        p("[" + script.landscapeView.ticker().time + "] run script: " + ((child as? ScriptSpineActor)?.scriptId ?: child) + " in " + script.scriptId)
        if (child is ActorScript) child.actor = script.actor
        child.onFinishSignal.add {
            callback?.invoke(child)
            finish()
        }
        child.start()
    }

    override fun onTick(dt: Float) {
        child.tick((dt * 1000f).toLong())
        if (child is ScriptSpineActor && child.isRunning) child.actionQueue.tick(dt)
    }

    override fun onEnd() {
        if (isCancelled() && !child.isFinished) child.cancel()
    }
}
