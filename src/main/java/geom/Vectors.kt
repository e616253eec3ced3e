package geom

import kotlin.math.sqrt

/** Steps and distances on floats and vectors. */
object Vectors {
    /** 0 at [edge0], 1 at [edge1], linear between and clamped outside; edges may be in either order. */
    fun linearStep(x: Float, edge0: Float, edge1: Float): Float {
        if (edge0 == edge1) return if (x < edge0) 0f else 1f
        return ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    }

    /** [linearStep] eased with 3t² - 2t³. */
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        val t = linearStep(x, edge0, edge1)
        return t * t * (3f - 2f * t)
    }

    /** Where [x] lies from [from] (0) to [to] (1), clamped. */
    fun remap(from: Float, to: Float, x: Float): Float = linearStep(x, from, to)

    fun distance(a: Vec2, b: Vec2): Float {
        val dx = a.data()[0] - b.data()[0]
        val dy = a.data()[1] - b.data()[1]
        return sqrt(dx * dx + dy * dy)
    }
}
