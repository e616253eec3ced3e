package village.arena

import geom.Vec3
import math.FloatValue
import spine.actor.SpineLandscapeActor

/** How a script's actor moves: a speed factor, its velocity, stride and inertia. */
class MotionParams(private val script: ScriptSpineActor) {
    private var speed = 1f
    private var enabled = true
    private var velocity = Vec3(0f, 0f, 0f)
    private val stride = FloatValue(0f)
    private var motionType = SpineLandscapeActor.InertiaMode.NO_INERTIA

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

    fun motionType(): SpineLandscapeActor.InertiaMode = motionType

    fun setInertiaMode(value: SpineLandscapeActor.InertiaMode) {
        motionType = value
    }
}
