package actions

import action.Action
import geom.Vec2
import village.arena.ScriptSpineActor
import kotlin.math.sqrt

/** Walks the actor in a straight line to [point] (world x, z), playing its gait's default animation. */
class MoveTo(private val point: Vec2) : Action() {
    override val name: String
        get() = "moveTo$point"

    private var faceTarget = true
    private var relative = false
    private var goal = point

    /** Whether the actor turns toward the target as it sets off (it does unless told not to). */
    fun setFaceTarget(value: Boolean) {
        faceTarget = value
    }

    /** A relative point is counted from where the actor stands as it sets off. */
    fun setRelative(value: Boolean) {
        relative = value
    }

    fun target(script: ScriptSpineActor): Vec2 = point

    override fun onStart() {
        val actor = script.spineActor
        if (relative) goal = Vec2(actor.worldX, actor.worldZ).add(point)
        val dx = goal.data()[0] - actor.worldX
        if (faceTarget && dx != 0f) actor.direction = if (dx < 0f) 1 else 2
        script.animator.play(0, actor.gait() + "/default", true)
    }

    override fun onTick(dt: Float) {
        if (script.stepToward(goal, script.speed * script.motionParams.speed() * dt * script.speedFactor)) finish()
    }
}

/**
 * Moves the actor [step] units in a straight line toward [target] (world x, z). Within a step it
 * arrives: it is put on the target where [exact] is set, and true is answered.
 */
fun ScriptSpineActor.stepToward(target: Vec2, step: Float, exact: Boolean = true): Boolean {
    val actor = spineActor
    val delta = target.minus(worldPosition)
    val distance = sqrt(delta.data()[0] * delta.data()[0] + delta.data()[1] * delta.data()[1])
    if (distance <= step) {
        if (exact) {
            actor.worldX = target.data()[0] + offset.data()[0]
            actor.worldZ = target.data()[1] + offset.data()[1]
        }
        return true
    }
    actor.worldX += delta.data()[0] / distance * step
    actor.worldZ += delta.data()[1] / distance * step
    return false
}
