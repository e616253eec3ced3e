package village.arena

import geom.Vec2
import navigation.Navigation
import spine.actor.SpineLandscapeActor

/**
 * Where and how a scene is played: the path of waypoints (navigation nodes) an actor takes to its
 * spot. [AnimTask] adds the spot itself.
 */
open class SpineScene {
    /** A navigation node on the way, with the direction to face there (0: any). */
    class Waypoint(val node: Int, val direction: Int = 0)

    private var waypoints: Array<Waypoint?> = arrayOf()

    fun setWaypoints(value: Array<Waypoint?>) {
        waypoints = value
    }

    fun waypoints(): Array<Waypoint?> = waypoints

    private var exclusive = false

    /** An exclusive scene takes the actor from any other. */
    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    fun isExclusive(): Boolean = exclusive

    /** Called as the actor reaches the scene's spot, before the scene's script runs. */
    open fun onArrive(actor: SpineLandscapeActor) {
    }

    /** Where the actor plays the scene, seen from [from]; null: where she stands. */
    open fun spot(nav: Navigation, from: Vec2): Vec2? = null
}
