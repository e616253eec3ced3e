package path

import geom.Vec2

/** A graph of points on the ground that actors walk between. */
open class PathGraph(nodes: List<Node>) {
    /** A point with its id, at world (x, z). */
    class Node(val id: Int, val x: Float, val z: Float) {
        fun position(): Vec2 = Vec2(x, z)

        fun getPosition(): Vec2 = position()
    }

    val nodes: List<Node> = nodes.toList()

    fun node(id: Int): Node = nodes.firstOrNull { it.id == id } ?: throw IllegalArgumentException("no node $id")

    fun getPoint(id: Int): Node = node(id)
}
