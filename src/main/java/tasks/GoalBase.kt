package tasks

import location.Location
import village.arena.AnimTask

/** A scene goal on a terrain: an x offset there, a target depth, and whether it may be cancelled. */
open class GoalBase(private val terrain: Location.Terrain) : AnimTask() {
    private var target = Float.NaN
    private var cancelable = false

    init {
        setStartTerrain(terrain)
    }

    /** The terrain of the goal. */
    fun index(): Location.Terrain = terrain

    /** The depth the actor goes to. */
    fun setTarget(value: Float) {
        target = value
    }

    fun setCancelable(value: Boolean) {
        cancelable = value
    }
}
