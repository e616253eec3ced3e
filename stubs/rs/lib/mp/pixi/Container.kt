// Stand-in for the engine's display container and line (rs.lib.mp.pixi): a container of display
// objects, and a straight line drawn between two view points.
package rs.lib.mp.pixi

import geom.Vec2

open class Container : DisplayContainer()

class Line : DisplayObject() {
    var start = Vec2(0f, 0f)
        private set
    var end = Vec2(0f, 0f)
        private set

    fun setStart(point: Vec2) {
        start = point
    }

    fun setEnd(point: Vec2) {
        end = point
    }
}
