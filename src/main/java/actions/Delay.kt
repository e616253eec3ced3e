/*
 * Holds the queue for a countdown of script time, scaled by the script's speedFactor.
 */
package actions

import action.Action

/** Waits [ms] milliseconds of the script's time. */
class Delay(private val ms: Long) : Action() {
    private var left = 0f

    override val name: String
        get() = "delay($ms)"

    override fun onStart() {
        left = ms / 1000f
        // A zero or negative ms finishes at start.
        if (left <= 0f) finish()
    }

    override fun onTick(dt: Float) {
        left -= dt * script.speedFactor
        if (left <= 0f) finish()
    }
}
