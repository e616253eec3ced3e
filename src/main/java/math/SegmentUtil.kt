package math

import geom.Segment
import geom.Vec2

object SegmentUtil {
    /**
     * Whether [point] lies beyond [border], on its left going from its start to its end (world x to
     * the right, z away): a clockwise outline has its inside on the right of each segment.
     */
    fun isBeyond(border: Segment, point: Vec2): Boolean {
        val d = border.end().minus(border.start()).data()
        val v = point.minus(border.start()).data()
        return d[0] * v[1] - d[1] * v[0] > 0f
    }
}
