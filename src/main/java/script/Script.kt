package script

import rs.core.event.Signal
import task.Continuation

/**
 * A piece of behaviour that is started once, ticked until it finishes, and finished or cancelled once.
 * A script run inside another has that one as its parent, which hears when it finishes.
 */
open class Script : Continuation() {
    var parent: Script? = null
    val onFinishSignal = Signal<Script>()

    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set

    /** Started and not finished yet. */
    @get:JvmName("isScriptRunning")
    val isRunning: Boolean
        get() = isStarted && !isFinished

    fun start() {
        if (isStarted) return
        isStarted = true
        doInit()
        doStart()
    }

    fun tick(deltaMs: Long) {
        if (isRunning) doTick(deltaMs)
    }

    /** Marks the script cancelled; subclasses stop their work. */
    open fun interrupt() {
        isCancelled = true
    }

    fun cancel() {
        if (isFinished) return
        interrupt()
        if (!isFinished) finish()
    }

    open fun finish() {
        if (isFinished) return
        isFinished = true
        doFinish()
        parent?.doSubScriptFinish(this)
        onFinishSignal.dispatch(this)
    }

    protected open fun doInit() {}
    protected open fun doStart() {}
    protected open fun doTick(delta: Long) {}
    protected open fun doFinish() {}
    protected open fun doSubScriptFinish(subScript: Script) {}
}
