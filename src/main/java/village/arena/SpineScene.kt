package village.arena

import geom.Vec2
import navigation.Navigation

/**
 * Where and how a scene is played: the path of waypoints (navigation nodes) an actor takes to its
 * spot. [AnimTask] adds the spot itself.
 */
open class SpineScene {
    /** A navigation node on the way, with the direction to face there (0: any). */
    class Waypoint(val node: Int, val direction: Int = 0)

    private var waypoints: Array<out Waypoint?> = arrayOf()

    fun setWaypoints(value: Array<out Waypoint?>) {
        waypoints = value
    }

    fun waypoints(): Array<out Waypoint?> = waypoints

    // The cat's walk targets: the character a scene is bound to, and the script that takes it there.
    private var boundActor: spine.actor.SpineLandscapeActor? = null

    fun bindTo(actor: spine.actor.SpineLandscapeActor) {
        boundActor = actor
    }

    fun boundActor(): spine.actor.SpineLandscapeActor? = boundActor

    /** The script that takes [actor] to the scene and plays it. */
    fun createAction(actor: spine.actor.SpineLandscapeActor): ScriptSpineActor {
        bindTo(actor)
        return scripts.ScriptAction(this)
    }

    private var exclusive = false

    /** An exclusive scene takes the actor from any other. */
    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    fun isExclusive(): Boolean = exclusive

    /** Where the actor plays the scene, seen from [from]; null: where she stands. */
    open fun spot(nav: Navigation, from: Vec2): Vec2? = null
}
