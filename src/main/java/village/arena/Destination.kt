package village.arena

import geom.Vec2

/** A point on the ground (world x, z) that an actor heads for. */
class Destination(val x: Float, val z: Float) {
    val position: Vec2
        get() = Vec2(x, z)

    override fun toString(): String = "Destination($x, $z)"
}
