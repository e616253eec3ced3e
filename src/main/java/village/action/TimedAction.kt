package village.action

/** A state that finishes once [timeoutMs] milliseconds of the script's time have passed. */
abstract class TimedAction(private val timeoutMs: Int) : Action() {
    private var left = 0f

    override fun onStart() {
        left = timeoutMs / 1000f
        super.onStart()
    }

    override fun update(dt: Float) {
        left -= dt * script.speedFactor
        if (left <= 0f) finish()
    }
}
