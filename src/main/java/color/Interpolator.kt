package color

/** Ramps between values over time. */
object Interpolator {
    /** From 0 at t = 0 to 1 at t = [duration], clamped; [bias] < 0.5 eases in, > 0.5 eases out. */
    fun lerpClamped(t: Float, duration: Float, bias: Float): Float {
        val x = (t / duration).coerceIn(0f, 1f)
        return if (bias == 0.5f) x else x * x * (1f - bias) * 2f + x * (1f - x) * bias * 2f + x * x * (2f * bias - 1f)
    }
}
