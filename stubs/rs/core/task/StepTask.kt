// Stand-in for the landscape engine's step task (rs.core.task): runs doRun() on its thread when doNeed() holds.
package rs.core.task

import java.util.concurrent.Executor

abstract class StepTask(private val thread: Executor) : Task() {
    protected open fun doNeed(): Boolean = true

    protected abstract fun doRun()

    override fun doStart() {
        thread.execute {
            if (doNeed()) doRun()
            done()
        }
    }
}
