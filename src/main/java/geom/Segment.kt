package geom

import kotlin.math.sqrt

/** A straight segment from [start] to [end] (world x, z); the changing members change it in place. */
class Segment(private var start: Vec2, private var end: Vec2) {
    fun start(): Vec2 = start

    fun end(): Vec2 = end

    fun copy(): Segment = Segment(start.copy(), end.copy())

    private fun delta(): Vec2 = end.minus(start)

    fun length(): Float {
        val d = delta().data()
        return sqrt(d[0] * d[0] + d[1] * d[1])
    }

    /** Lengthens the segment at its end by [distance] along its direction (a negative one shortens it). */
    fun extend(distance: Float) {
        val length = length()
        if (length == 0f) return
        end = end.add(delta().times(distance / length))
    }

    /** Scales the segment from its start by [factor]. */
    fun scale(factor: Float) {
        end = start.add(delta().times(factor))
    }

    /** The dot product of the two segments' directions. */
    fun dot(other: Segment): Float {
        val a = delta().data()
        val b = other.delta().data()
        return a[0] * b[0] + a[1] * b[1]
    }

    /**
     * Where this segment crosses [other]: the fraction along this one (0 at its start, 1 at its
     * end), or null when they do not cross.
     */
    fun intersection(other: Segment): Float? {
        val r = delta().data()
        val s = other.delta().data()
        val denominator = r[0] * s[1] - r[1] * s[0]
        if (denominator == 0f) return null
        val q = other.start.minus(start).data()
        val t = (q[0] * s[1] - q[1] * s[0]) / denominator
        val u = (q[0] * r[1] - q[1] * r[0]) / denominator
        if (t < 0f || t > 1f || u < 0f || u > 1f) return null
        return t
    }

    override fun toString(): String = "$start-$end"
}
