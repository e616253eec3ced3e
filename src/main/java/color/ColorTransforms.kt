package color

import geom.Color
import geom.Vec4

/** Color transforms: 4 rows of 5 (r, g, b, a multipliers and offsets), see [ColorMath]. */
object ColorTransforms {
    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** The transform [ct] as one composed transform of its own. */
    fun compose(ct: FloatArray): FloatArray = ct.copyOf()

    /** [ct] with its r, g, b, a multipliers scaled by [v]. */
    fun multiply(ct: FloatArray, v: Vec4): FloatArray {
        val out = ct.copyOf()
        for (i in 0..3) out[i * 6] *= v.components()[i]
        return out
    }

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
