package actions

import action.Action
import geom.Vec2
import village.arena.ScriptSpineActor
import kotlin.math.sqrt

/** Walks the actor in a straight line to [point] (world x, z), playing its gait's default animation. */
class MoveTo(private val point: Vec2) : Action() {
    override val name: String
        get() = "moveTo$point"

    fun target(script: ScriptSpineActor): Vec2 = point

    override fun onStart() {
        val actor = script.spineActor
        val dx = point.data()[0] - actor.worldX
        if (dx != 0f) actor.direction = if (dx < 0f) 1 else 2
        script.animator.play(0, actor.gait() + "/default", true)
    }

    override fun onUpdate(dt: Float) {
        val actor = script.spineActor
        val delta = point.minus(script.worldPosition)
        val distance = sqrt(delta.data()[0] * delta.data()[0] + delta.data()[1] * delta.data()[1])
        val step = script.speed * script.motionParams.speed() * dt * script.speedFactor
        if (distance <= step) {
            actor.worldX = point.data()[0] + script.offset.data()[0]
            actor.worldZ = point.data()[1] + script.offset.data()[1]
            finish()
            return
        }
        actor.worldX += delta.data()[0] / distance * step
        actor.worldZ += delta.data()[1] / distance * step
    }
}
