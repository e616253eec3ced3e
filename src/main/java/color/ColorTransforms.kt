package color

import geom.Color

/** Color transforms: 4 rows of 5 (r, g, b, a multipliers and offsets), see [ColorMath]. */
object ColorTransforms {
    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** [ct] with [color] added to its offsets, weighted by the color's alpha. */
    fun tint(ct: FloatArray, color: Color): FloatArray {
        val out = ct.copyOf()
        out[4] += color.r * color.a
        out[9] += color.g * color.a
        out[14] += color.b * color.a
        return out
    }

    /** From [a] at t = 0 to [b] at t = 1. */
    fun interpolate(a: FloatArray, b: FloatArray, t: Float): FloatArray =
        FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }
}
