package cowtask

import geom.Vec2
import livestock.CowScript
import location.Location
import navigation.Navigation
import spine.actor.SpineLandscapeActor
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

    /** The cow takes up the activity she went to. */
    override fun onArrive(actor: SpineLandscapeActor) {
        super.onArrive(actor)
        if (actor.goingActivity != null) actor.enterGoingActivity()
    }

    abstract override fun createScript(): CowScript
}
