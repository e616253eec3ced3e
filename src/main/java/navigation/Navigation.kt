package navigation

import geom.Vec2
import path.PathGraph

/** The village's walking graph. */
class Navigation(nodes: List<PathGraph.Node> = emptyList()) : PathGraph(nodes) {
    /** The graph of the nodes with the given ids. */
    private var enabled = true

    /** A disabled navigation lets no actor find its way by itself. */
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isEnabled(): Boolean = enabled

    fun filter(ids: List<Int>): Navigation = Navigation(nodes.filter { it.id in ids })

    /** The node ids of a walk from [from] (world x, z): the nearest node first, node [to] last. */
    fun findPath(from: Vec2, to: Int): IntArray {
        val start = nodes.minByOrNull {
            val dx = it.x - from.data()[0]
            val dz = it.z - from.data()[1]
            dx * dx + dz * dz
        } ?: return intArrayOf(to)
        return if (start.id == to) intArrayOf(to) else intArrayOf(start.id, to)
    }
}
