package places

import geom.Vec2
import location.Location
import navigation.Navigation
import village.arena.AnimTask

/**
 * A spot at a place of the village: the place's terrain, the spot's world x there and the height
 * (y) the actor plays at; it may be cancelled while the actor goes there.
 */
open class LocationTask(val terrain: Location.Terrain) : AnimTask() {
    var worldX = 0f
    var isCancelable = false

    /** On the place's ground: at [worldX], at the depth the actor walks at. */
    override fun spot(nav: Navigation, from: Vec2): Vec2 = Vec2(worldX, from.data()[1])
}
