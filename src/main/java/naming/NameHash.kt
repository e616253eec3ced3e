package naming

/** The hash by which display objects are found by name. */
object NameHash {
    fun fromString(name: String): Int = name.hashCode()
}
