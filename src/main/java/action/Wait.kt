package action

/** Stands still for [seconds] seconds of the script's time. */
class Wait(private val seconds: Int) : Action() {
    private var left = 0f

    override val name: String
        get() = "wait($seconds)"

    override fun onStart() {
        left = seconds.toFloat()
        if (left <= 0f) finish()
    }

    override fun onUpdate(dt: Float) {
        left -= dt * script.speedFactor
        if (left <= 0f) finish()
    }
}
