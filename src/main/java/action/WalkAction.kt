package action

import actions.stepToward
import geom.Vec2

/**
 * Walks the actor to [point] (world x, z) in a straight line, playing its gait's walk. A turn first
 * plays the turn animation that the script gives for the animation it turns from, if any.
 */
class WalkAction(private val point: Vec2) : Action() {
    /** A script that plays an animation of its own when a walk turns the actor. */
    interface Turns {
        fun getTransitionAnimation(walkAnim: String, isTurn: Boolean): String?
    }

    private var straight = false
    private var avoidObstacles = true
    private var exact = false
    private var turn: AnimationRequest? = null

    override val name: String
        get() = "walk$point"

    /** The walk goes straight to its point; there is no other route here. */
    fun setStraight(value: Boolean) {
        straight = value
    }

    /** Actors in the way are not walked around here. */
    fun setAvoidObstacles(value: Boolean) {
        avoidObstacles = value
    }

    /** The actor is put exactly on the point as it arrives. */
    fun setExact(value: Boolean) {
        exact = value
    }

    override fun onStart() {
        val actor = script.spineActor
        val dx = point.data()[0] - actor.worldX
        val direction = if (dx < 0f) 1 else 2
        val from = actor.trackAnimations[0]
        val turnAnimation = if (dx != 0f && direction != actor.direction) (script as? Turns)?.getTransitionAnimation(from, true) else null
        if (dx != 0f) actor.direction = direction
        if (turnAnimation != null) {
            turn = AnimationRequest(turnAnimation).also { it.start(script) }
        } else {
            startWalking()
        }
    }

    private fun startWalking() {
        turn = null
        script.animator.play(0, script.spineActor.gait() + "/0", true)
    }

    override fun onTick(dt: Float) {
        val t = turn
        if (t != null) {
            t.update(dt)
            if (t.isFinished()) startWalking()
            return
        }
        if (script.stepToward(point, script.speed * script.motionParams.speed() * dt * script.speedFactor, exact)) finish()
    }
}
