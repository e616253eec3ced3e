package navigation

import path.PathGraph

/** The village's walking graph. */
class Navigation(nodes: List<PathGraph.Node> = emptyList()) : PathGraph(nodes) {
    /** The graph of the nodes with the given ids. */
    fun filter(ids: List<Int>): Navigation = Navigation(nodes.filter { it.id in ids })
}
