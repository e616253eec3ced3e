package action

import rs.core.event.Signal
import task.Continuation
import village.arena.ScriptSpineActor

/**
 * A command in a script's queue: started by the queue, updated each tick until it finishes or is
 * cancelled; then the queue goes on.
 */
abstract class Action : Continuation() {
    open val name: String
        get() = javaClass.simpleName

    /** The script whose queue runs this action; set when it starts. */
    lateinit var script: ScriptSpineActor
        private set

    private val finishSignal = Signal<Action>()
    private var started = false
    private var finished = false
    private var cancelled = false

    fun onFinish(): Signal<Action> = finishSignal

    fun isCancelled(): Boolean = cancelled

    fun isFinished(): Boolean = finished

    fun start(script: ScriptSpineActor) {
        if (started) return
        this.script = script
        started = true
        onStart()
    }

    open fun update(dt: Float) {
        if (started && !finished) onTick(dt)
    }

    open fun finish() {
        if (finished) return
        finished = true
        if (started) onEnd()
        finishSignal.dispatch(this)
    }

    fun cancel() {
        if (finished) return
        cancelled = true
        finish()
    }

    protected open fun onStart() {}

    /** [dt] in seconds. */
    protected open fun onTick(dt: Float) {}

    protected open fun onEnd() {}

    /** Runs [block] and finishes this action once the animation on [track] has played to its end. */
    protected fun fireOnce(track: Int, dt: Float, block: () -> Unit) {
        val entry = script.spineObject.getState().getCurrent(track)
        if (entry == null || entry.isComplete()) {
            block()
            finish()
        }
    }

    /** Finishes this action once [done] holds, asked on each update of [dt] seconds. */
    protected fun waitUntil(dt: Float, done: () -> Boolean) {
        if (done()) finish()
    }

    /** Finishes this action once the animation on [track] has played to its end. */
    protected fun advanceTrack(track: Int, dt: Float, onProgress: () -> Unit = {}) {
        onProgress()
        val entry = script.spineObject.getState().getCurrent(track)
        if (entry == null || entry.isComplete()) finish()
    }
}
