package village.arena

import geom.Vec2
import location.Location
import village.area.Area
import navigation.Navigation
import task.Continuation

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
    open fun getOwner(): Any? = null

    /** The height the actor plays the scene at; a swing scene: its way, 1 forward, -1 back. */
    var worldY = 0f

    private var targetY = 0f

    /** Where the scene's throw lands: its depth counted from the far edge of the ground. */
    fun setTargetY(value: Float) {
        targetY = value
    }

    fun targetY(): Float = targetY

    private var interruptible = false

    /** An interruptible scene gives way to one of higher priority. */
    fun setInterruptible(value: Boolean) {
        interruptible = value
    }

    fun isInterruptible(): Boolean = interruptible

    /** The spot: the node plus the offset, or x (plus the offset's x) at the actor's depth. */
    override fun spot(nav: Navigation, from: Vec2): Vec2? = when {
        pointId >= 0 -> nav.node(pointId).position().add(offset).add(Vec2(0f, offsetZ))
        !x.isNaN() -> Vec2(x + offset.data()[0], from.data()[1])
        !distance.isNaN() -> Vec2(from.data()[0] + distance, from.data()[1])
        startTerrain != Location.Terrain.UNDEFINED -> GroundLayout().zone(startTerrain).let { Vec2(it.x + offset.data()[0], it.z) }
        else -> null
    }

    /** The script played on the spot; null: none. */
    open fun createScript(): Continuation? = null

    // The cat's scene spots: a walk of a distance from where the actor is, or a start terrain.
    private var distance = Float.NaN
    private var startTerrain = Location.Terrain.UNDEFINED
    private var chance = 1f
    private var repeatable = true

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

    open fun canStart(): Boolean = true

    private var offsetZ = 0f

    /**
     * What the spot's y (its depth) is shifted by: the spot's z plus this gives where the actor
     * stands.
     */
    fun setY(value: Float) {
        offsetZ = value
    }

    fun offsetZ(): Float = offsetZ

    private var locked = false

    /** A locked scene keeps the actor to its spot until it ends. */
    fun setLocked(value: Boolean) {
        locked = value
    }

    fun isLocked(): Boolean = locked

    // A goal played on a spine of the village's edge: which one, the depth range it covers, and
    // whether it is played again once done.
    private var animIndex = 0
    private var startOffset = 0f
    private var endOffset = 0f
    private var repeating = false

    fun setAnimIndex(value: Int) {
        animIndex = value
    }

    fun setStartOffset(value: Float) {
        startOffset = value
    }

    fun setEndOffset(value: Float) {
        endOffset = value
    }

    fun setRepeating(value: Boolean) {
        repeating = value
    }
}
