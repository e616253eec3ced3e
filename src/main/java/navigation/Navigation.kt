package navigation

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
}
