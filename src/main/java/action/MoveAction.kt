package action

import geom.Vec2
import actions.stepToward

/**
 * Walks the actor in a straight line to a point: a given one, or a node of the village's walking
 * graph ([Mode.MOVE]) shifted by an offset ([Mode.MOVE_OFFSET]), in the actor's current gait.
 */
open class MoveAction private constructor(private val point: Vec2?, private val node: Int, private val mode: Mode) : Action() {
    enum class Mode { MOVE, MOVE_OFFSET }

    constructor(point: Vec2) : this(point, -1, Mode.MOVE)
    constructor(node: Int, mode: Mode) : this(null, node, mode)

    private var offset = Vec2(0f)
    private var direct = false
    private var exact = false
    private lateinit var target: Vec2

    fun setOffset(value: Vec2) {
        offset = value
    }

    /** Keeps the actor's facing: it walks there without turning towards the point. */
    fun setDirect(value: Boolean) {
        direct = value
    }

    /** Ends on the point itself rather than within a step of it. */
    fun setExact(value: Boolean) {
        exact = value
    }

    fun target(): Vec2 = target

    protected open fun doStart() {
        target = point ?: script.nav.node(node).position().let { if (mode == Mode.MOVE_OFFSET) it.add(offset) else it }
        val actor = script.spineActor
        val dx = target.data()[0] - actor.worldX
        if (!direct && dx != 0f) actor.direction = if (dx < 0f) 1 else 2
        script.animator.play(0, actor.gait() + "/default", true)
    }

    protected open fun doFinish() {
    }

    override fun onStart() {
        doStart()
    }

    override fun onEnd() {
        doFinish()
    }

    override fun onTick(dt: Float) {
        if (script.stepToward(target, script.speed * script.motionParams.speed() * dt * script.speedFactor, exact)) finish()
    }
}
