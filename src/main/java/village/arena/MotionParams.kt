package village.arena

import geom.Vec2
import geom.Vec3
import math.FloatValue
import spine.actor.FRAMES_PER_SECOND
import spine.actor.SpineLandscapeActor

/** How a script's actor moves: a speed factor, its velocity, stride and inertia. */
class MotionParams(private val script: ScriptSpineActor) {
    private var speed = 1f
    private var enabled = true
    private var velocity = Vec3(0f, 0f, 0f)
    private val stride = FloatValue(0f)
    private var inertiaMode = SpineLandscapeActor.InertiaMode.NO_INERTIA

    /** Factor on the script's walking speed. */
    fun setSpeed(value: Float) {
        speed = value
    }

    fun speed(): Float = if (enabled) speed else 0f

    /** The speed factor even while disabled: moves a script makes itself go at it. */
    fun speedFactor(): Float = speed

    /** A disabled actor does not move by itself. */
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun velocity(): Vec3 = velocity

    fun setVelocity(value: Vec3) {
        velocity = value
    }

    /** World units a step covers; 0: the actor's step length decides. */
    fun stride(): FloatValue = stride

    fun motionType(): SpineLandscapeActor.InertiaMode = inertiaMode

    fun setInertiaMode(value: SpineLandscapeActor.InertiaMode) {
        inertiaMode = value
    }

    fun getSpeedFactor(): Float = speedFactor()

    fun setSpeedFactor(value: Float) {
        setSpeed(value)
    }

    /** The velocity's x, y and z, to read and set in place. */
    fun getOffset(): FloatArray = velocity.data()

    /**
     * Eases the ground velocity (x, z) towards [target] (world units a frame at 30 frames a second),
     * at [rate] a second, over [dt] seconds.
     */
    fun steerTo(target: Vec2, rate: Float, dt: Float) {
        val v = velocity.data()
        val k = (rate * dt).coerceAtMost(1f)
        v[0] += (target.x - v[0]) * k
        v[2] += (target.y - v[2]) * k
    }

    /** With inertia, the actor moves on by its velocity over [dt] seconds. */
    fun move(actor: SpineLandscapeActor, dt: Float) {
        if (inertiaMode != SpineLandscapeActor.InertiaMode.INERTIA) return
        val v = velocity.data()
        actor.worldX += v[0] * dt * FRAMES_PER_SECOND
        actor.worldZ += v[2] * dt * FRAMES_PER_SECOND
    }
}
