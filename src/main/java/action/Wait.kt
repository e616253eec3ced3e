package action

import village.action.MoveOffset

/**
 * Stands still for [seconds] seconds of the script's time; or, made with a route of navigation
 * nodes, walks on to one of them and waits there.
 */
class Wait(private val seconds: Int) : Action() {
    private var left = 0f
    private var route: Array<Int> = arrayOf()
    private var walk: MoveOffset? = null

    constructor(route: Array<Int>) : this(0) {
        this.route = route
    }

    override val name: String
        get() = "wait($seconds)"

    override fun onStart() {
        if (route.isNotEmpty()) {
            walk = MoveOffset(route.random(), MoveOffset.Mode.MOVE).also { it.start(script) }
            return
        }
        left = seconds.toFloat()
        if (left <= 0f) finish()
    }

    override fun onUpdate(dt: Float) {
        val w = walk
        if (w != null) {
            w.update(dt)
            if (w.isFinished()) finish()
            return
        }
        left -= dt * script.speedFactor
        if (left <= 0f) finish()
    }
}
