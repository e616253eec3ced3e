package location

import geom.Vec2

/** A place of the village ground where characters meet: its kind of terrain and where it lies (world x, z). */
class Location(val terrain: Terrain, private val x: Float, private val z: Float) {
    enum class Terrain { ROAD, TREE, BENCH, BACKYARD, UNDEFINED }

    fun worldZ(): Float = z

    fun position(): Vec2 = Vec2(x, z)
}
