package village.arena

import geom.Vec2
import location.Location
import navigation.Navigation

/**
 * The snowball fight's ground: a row of throwing spots about each navigation node, and the depth
 * of the ground ([height]) that a thrower's far-edge depth is counted from.
 */
class SurfaceTable(private val navigation: Navigation, val height: Float) {
    fun getRow(nodeId: Int): Row = Row(navigation.node(nodeId).position())

    /** The node's spots: the node itself and 40 either side along x. */
    class Row(private val at: Vec2) {
        fun pick(): Vec2 = at.add(Vec2(listOf(-40f, 0f, 40f).random(), 0f))
    }
}

/** The ground of each terrain: one in the village, whatever the terrain. */
class WorldTable(private val ground: SurfaceTable) {
    fun locationOf(terrain: Location.Terrain): SurfaceTable = ground
}
