package action

import geom.Vec2

/** Walks the actor to the navigation node [spot] shifted by [offset] (world x, z). */
class MoveToSpot(spot: Int, offset: Vec2) : MoveAction(spot, Mode.MOVE_OFFSET) {
    init {
        setOffset(offset)
    }
}
