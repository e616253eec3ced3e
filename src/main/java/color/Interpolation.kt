package color

import kotlin.math.PI
import kotlin.math.sin

object Interpolation {
    /** 1 - [amplitude] .. 1 + [amplitude], [frequency] times a second, at [time] s. */
    fun oscillate(time: Float, frequency: Float, amplitude: Float): Float =
        1f + amplitude * sin(2f * PI.toFloat() * frequency * time)

    /** Smooth ease in and out of t in 0..1. */
    fun ease(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }
}
