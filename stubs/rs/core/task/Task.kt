// Stand-in for the landscape engine's task (rs.core.task): started once, finished by done() or cancel().
package rs.core.task

abstract class Task {
    val onFinishSignal = rs.core.event.Signal<Task>()
    var onFinishCallbackFun: ((Task) -> Unit)? = null
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set

    /** Finished and not cancelled. */
    val isSuccess: Boolean
        get() = isFinished && !isCancelled

    fun start() {
        if (isStarted) return
        isStarted = true
        doStart()
    }

    protected abstract fun doStart()

    protected fun done() {
        if (isFinished) return
        isFinished = true
        onFinishCallbackFun?.invoke(this)
        onFinishSignal.dispatch(this)
    }

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        done()
    }
}
