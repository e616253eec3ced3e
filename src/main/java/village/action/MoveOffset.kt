package village.action

import action.Action
import geom.Vec2
import actions.stepToward

/**
 * Walks the actor to the navigation node [node]; in [Mode.MOVE_OFFSET] to the node's position plus
 * [offset] (world x, z). The gait is the script's (see action.PlayAction), its clip the script's
 * straight-ahead one (gait/0 unless the script says otherwise).
 */
class MoveOffset(private val node: Int, private val mode: Mode = Mode.MOVE) : Action() {
    enum class Mode { MOVE, MOVE_OFFSET }

    var offset: Vec2 = Vec2(0f)

    private lateinit var target: Vec2

    constructor(node: Int, offset: Vec2) : this(node, Mode.MOVE_OFFSET) {
        this.offset = offset
    }

    override val name: String
        get() = "moveOffset($node, $mode, $offset)"

    override fun onStart() {
        val pos = script.nav.node(node).position()
        target = if (mode == Mode.MOVE_OFFSET) pos.add(offset) else pos
        val actor = script.spineActor
        val dx = target.data()[0] - script.worldPosition.data()[0]
        if (dx != 0f) actor.direction = if (dx < 0f) 1 else 2
        script.animator.play(0, script.getTurnAnimation(0f, true), true)
    }

    override fun onTick(dt: Float) {
        if (script.stepToward(target, script.speed * script.motionParams.speedFactor() * dt * script.speedFactor)) finish()
    }
}
