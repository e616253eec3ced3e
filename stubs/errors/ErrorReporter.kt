// Stand-in for the crash and error reporting service: prints the report to standard error.
package errors

object ErrorReporter {
    fun report(e: Throwable) {
        System.err.println("error reported: $e")
    }
}
