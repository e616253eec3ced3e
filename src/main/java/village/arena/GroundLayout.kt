package village.arena

import location.Location

/** Where the village's terrains lie on the ground: a zone (world x, z) for each. */
class GroundLayout {
    class Zone(val x: Float, val z: Float)

    // As the village's locations lie.
    val backyardZone = Zone(-450f, 1000f)
    val benchZone = Zone(-150f, 900f)
    val treeZone = Zone(420f, 950f)

    fun zone(terrain: Location.Terrain): Zone = when (terrain) {
        Location.Terrain.BENCH -> benchZone
        Location.Terrain.TREE -> treeZone
        else -> backyardZone
    }
}
