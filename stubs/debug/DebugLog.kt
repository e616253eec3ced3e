// Stand-in for the host program's debug log: prints to the console.
package debug

object DebugLog {
    fun print(message: String) {
        println(message)
    }
}
