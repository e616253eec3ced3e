package threads

import java.util.concurrent.Executor

object Threads {
    /** The calling thread: work handed to it runs at once. */
    fun current(): Executor = Executor { it.run() }
}
