package physics

/**
 * How fast an actor moves on its own, world units a second along x, y and z ([velocity]). With
 * inertia the speed eases towards the one asked for; without, it takes it at once.
 */
class MotionController {
    enum class InertiaMode { INERTIA, NO_INERTIA }

    class Velocity {
        val data = FloatArray(3)
    }

    val velocity = Velocity()
    private var inertia = InertiaMode.NO_INERTIA

    fun setInertia(mode: InertiaMode) {
        inertia = mode
    }

    /** Moves on [dt] seconds towards [speed] along x; the distance covered. */
    fun step(dt: Float, speed: Float): Float {
        val v = velocity.data
        v[0] = if (inertia == InertiaMode.INERTIA) v[0] + (speed - v[0]) * (4f * dt).coerceAtMost(1f) else speed
        return v[0] * dt
    }
}
