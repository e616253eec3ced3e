package time

/** The village's time in milliseconds; the host sets its source to the engine's ticker. */
object Clock {
    var source: () -> Long = { System.currentTimeMillis() }

    fun now(): Long = source()
}
