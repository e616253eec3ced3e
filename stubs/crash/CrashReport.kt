// Stand-in for the crash reporting service (crash): keeps the values that go with the next crash and
// prints them.
package crash

object CrashReport {
    val values = LinkedHashMap<String, Any?>()

    fun setBool(key: String, value: Boolean) = put(key, value)
    fun setString(key: String, value: String?) = put(key, value)
    fun setInt(key: String, value: Int) = put(key, value)

    private fun put(key: String, value: Any?) {
        values[key] = value
        System.err.println("crash report: $key=$value")
    }
}
