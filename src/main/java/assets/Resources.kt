package assets

object Resources {
    /** [count] names numbered from [first], e.g. ("idle_", 2, 1) gives idle_1, idle_2. */
    fun makeNumberedNames(prefix: String, count: Int, first: Int): Array<String> = Array(count) { prefix + (first + it) }
}
