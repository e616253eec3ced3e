package time

object TimeUtil {
    /** The engine clock's time in milliseconds. */
    fun now(): Long = Clock.now()

    /** Compares two times in ms; without [withTime] only their UTC days count. */
    fun compare(a: Long, b: Long, withTime: Boolean): Int =
        if (withTime) a.compareTo(b) else Math.floorDiv(a, 86_400_000L).compareTo(Math.floorDiv(b, 86_400_000L))
}
