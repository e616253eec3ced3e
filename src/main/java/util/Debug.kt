package util

import rs.core.event.Signal

/**
 * Development switches of the landscapes.
 */
object Debug {
    /** Turns on the development logging of actors and scripts. */
    var enabled: Boolean = false

    /** No screen: development drawings are left out. */
    var isHeadless: Boolean = true

    /** How many times faster than real time the village's clocks run. */
    var timeSpeedFactor: Float = 1f

    /** Shows a marker at each actor's pivot. */
    val showActorPivots = Switch(false)

    fun timeSpeed(): Float = timeSpeedFactor

    /** A switch whose listeners hear each change. */
    class Switch(value: Boolean) {
        private val onChange = Signal<Boolean>()

        var value: Boolean = value
            set(v) {
                if (field == v) return
                field = v
                onChange.dispatch(v)
            }

        fun add(listener: (Boolean) -> Unit) = onChange.add(listener)
        fun remove(listener: (Boolean) -> Unit) = onChange.remove(listener)
    }
}
