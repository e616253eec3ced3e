package location

/** A place of the village ground where characters meet: its kind of terrain and its depth (world z). */
class Location(val terrain: Terrain, private val z: Float) {
    enum class Terrain { ROAD, TREE, BENCH, BACKYARD }

    fun worldZ(): Float = z
}
