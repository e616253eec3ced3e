package grandpa

/** The names of the attachments grandpa's fishing brings up. */
object Catalog {
    /** The fishes, the gold one first. */
    fun fishNames(): List<String> = listOf("gold_fish", "perch", "pike", "roach")

    /** What a failed cast brings up instead. */
    fun garbageNames(): List<String> = listOf("boot", "can", "tire")
}
