package village.arena

import geom.Vec2
import location.Location
import task.Continuation
import village.area.Area

/**
 * The spot of a scene: a point (navigation node) with an offset from it, or a world x, the facing
 * there, and how the scene is played (loops, speed, priority).
 */
open class AnimTask(private val x: Float = Float.NaN) : SpineScene() {
    private var facing = 0
    private var pointId = -1
    private var offset = Vec2(0f)
    private var loops = 1
    private var speed = 1f
    private var priority = 0
    private var enabled = false

    fun setFacing(value: Int) {
        facing = value
    }

    fun facing(): Int = facing

    /** The navigation node of the spot. */
    fun setPointId(value: Int) {
        pointId = value
    }

    fun pointId(): Int = pointId

    fun setNodeId(value: Int) {
        pointId = value
    }

    fun setOffset(value: Vec2) {
        offset = value
    }

    /** An offset along x only. */
    fun setOffset(value: Float) {
        offset = Vec2(value, 0f)
    }

    fun offset(): Vec2 = offset

    fun x(): Float = x

    fun setLoops(value: Int) {
        loops = value
    }

    fun loops(): Int = loops

    /** The playing speed; negative: the scene's own. */
    fun setSpeed(value: Float) {
        speed = value
    }

    fun speed(): Float = speed

    fun setPriority(value: Int) {
        priority = value
    }

    fun priority(): Int = priority

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isEnabled(): Boolean = enabled

    /** The script that plays the scene. */
    open fun owner(): Any? = null

    // The cat's scene spots: a walk of a distance from where the actor is, a start terrain, and the
    // script played there.
    private var distance = Float.NaN
    private var startTerrain = Location.Terrain.UNDEFINED
    private var chance = 1f
    private var repeatable = true
    private var interruptible = false

    /** A spot [distance] away from the actor along x, on [terrain]. */
    constructor(distance: Float, terrain: Location.Terrain) : this() {
        this.distance = distance
        startTerrain = terrain
    }

    /** A spot at world x [x], within [bounds]. */
    constructor(x: Float, bounds: Area.Rectangle) : this(x)

    fun setStartTerrain(value: Location.Terrain) {
        startTerrain = value
    }

    fun startTerrain(): Location.Terrain = startTerrain

    /** The chance the spot is picked when offered. */
    fun setChance(value: Float) {
        chance = value
    }

    fun setRepeatable(value: Boolean) {
        repeatable = value
    }

    fun setAllowRepeat(value: Boolean) {
        repeatable = value
    }

    fun setInterruptible(value: Boolean) {
        interruptible = value
    }

    /** The script played at the spot; null: none. */
    open fun createScript(): Continuation? = null

    open fun canStart(): Boolean = true

    /** The world x of the spot, where no actor is needed to find it. */
    val targetX: Float
        get() = if (!x.isNaN()) x + offset.data()[0] else GroundLayout().zone(startTerrain).x + offset.data()[0]

    /** The spot (world x, z) for the actor of [script]. */
    open fun resolve(script: ScriptSpineActor): Vec2 {
        val actor = script.spineActor
        val z = if (startTerrain == Location.Terrain.UNDEFINED) actor.worldZ else GroundLayout().zone(startTerrain).z
        if (!distance.isNaN()) return Vec2(actor.worldX + distance, actor.worldZ)
        return Vec2(targetX, z)
    }
}
