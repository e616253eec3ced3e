package village.arena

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
}
