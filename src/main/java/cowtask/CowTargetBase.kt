package cowtask

import geom.Vec2
import livestock.CowScript
import location.Location
import navigation.Navigation
import village.arena.AnimTask

/** A place the cow goes to on [terrain], at (targetX, targetZ), and the script she plays there. */
abstract class CowTargetBase(val terrain: Location.Terrain) : AnimTask() {
    private var targetX = 0f
    private var targetZ = 0f

    fun setTargetX(value: Float) {
        targetX = value
    }

    fun setTargetZ(value: Float) {
        targetZ = value
    }

    override fun spot(nav: Navigation, from: Vec2): Vec2 = Vec2(targetX, targetZ)

    abstract override fun createScript(): CowScript
}
