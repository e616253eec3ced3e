package village.arena

import geom.Vec2
import location.Location
import ai.RandomPicker
import navigation.Navigation
import scripts.ScriptAction
import spine.actor.SpineLandscapeActor
import village.VillageLandscape

/**
 * Where and how a scene is played: the path of waypoints (navigation nodes) an actor takes to its
 * spot. [AnimTask] adds the spot itself.
 */
open class SpineScene() {
    private var sceneX = Float.NaN
    private var terrain: Location.Terrain? = null
    private var endDirection = 0
    private var precise = false
    private var keepZ = false
    private var endZ = Float.NaN

    /** A scene at world x [x] on [terrain]. */
    constructor(x: Float, terrain: Location.Terrain) : this() {
        sceneX = x
        this.terrain = terrain
    }

    /** The direction the actor faces once there (0: as she comes). */
    fun setEndDirection(value: Int) {
        endDirection = value
    }

    /** A precise scene is played on its spot exactly, not near it. */
    fun setPrecise(value: Boolean) {
        precise = value
    }

    fun isPrecise(): Boolean = precise

    /** The actor walks there at her own depth. */
    fun setKeepZ(value: Boolean) {
        keepZ = value
    }

    /** The depth the actor is set to once there. */
    fun setEndZ(value: Float) {
        endZ = value
    }

    /** A navigation node on the way, with the direction to face there (0: any). */
    class Waypoint(val node: Int, val direction: Int = 0)

    private var waypoints: Array<out Waypoint?> = arrayOf()

    fun setWaypoints(value: Array<out Waypoint?>) {
        waypoints = value
    }

    fun waypoints(): Array<out Waypoint?> = waypoints

    // The cat's walk targets: the character a scene is bound to, and the script that takes it there.
    private var boundActor: SpineLandscapeActor? = null

    fun bindTo(actor: SpineLandscapeActor) {
        boundActor = actor
    }

    fun boundActor(): SpineLandscapeActor? = boundActor

    private var idleMode: RandomPicker.Mode? = null

    /** The scene's character idles from now on, its idles picked by [mode]. */
    fun startIdle(mode: RandomPicker.Mode) {
        idleMode = mode
    }

    /** How the character idles; null: it plays the scene. */
    fun idleMode(): RandomPicker.Mode? = idleMode

    /** The script that takes [actor] to the scene and plays it. */
    fun createAction(actor: SpineLandscapeActor): ScriptSpineActor {
        bindTo(actor)
        return ScriptAction(this)
    }

    private var exclusive = false

    /** An exclusive scene takes the actor from any other. */
    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    fun isExclusive(): Boolean = exclusive

    /** Called as the actor reaches the scene's spot, before the scene's script runs. */
    open fun onArrive(actor: SpineLandscapeActor) {
        if (endDirection != 0) actor.direction = endDirection
        if (!endZ.isNaN()) actor.worldZ = endZ
    }

    /** Puts [actor] on the scene's spot at once, as if she had walked there. */
    fun applyTo(actor: SpineLandscapeActor) {
        val nav = (actor.getLandscape() as VillageLandscape).village().navigation()
        spot(nav, Vec2(actor.worldX, actor.worldZ))?.let { actor.setWorldPositionXZ(it) }
        onArrive(actor)
    }

    /** Where the actor plays the scene, seen from [from]; null: where she stands. */
    open fun spot(nav: Navigation, from: Vec2): Vec2? = when {
        sceneX.isNaN() -> null
        keepZ || endZ.isNaN() -> Vec2(sceneX, from.data()[1])
        else -> Vec2(sceneX, endZ)
    }
}
