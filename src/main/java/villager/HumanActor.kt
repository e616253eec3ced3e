package villager

import geom.Vec2
import rs.core.event.Signal
import rs.core.log
import rs.lib.mp.pixi.RsMotionEvent
import spine.actor.SpineLandscapeActor
import village.VillageLandscape
import village.arena.ScriptSpineActor
import village.arena.Village
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A villager: a Spine character with skins, who walks with an eased offset, lives in the house
 * (going in and out through [HouseScript]) and plays scenes started with [startScript].
 */
open class HumanActor(landscapeView: LandscapeView) : SpineLandscapeActor(landscapeView) {
    /** The skeleton files the actor's skeletons load from. */
    var skeletonNames: Array<String> = arrayOf()

    /** The track of each skeleton. */
    var trackMap: Map<String, Int> = emptyMap()

    /** The direction the actor first faces, 1 left or 2 right. */
    var initialDirection = 2
        set(value) {
            field = value
            direction = value
        }

    var scaleFactor = 1f

    var skinName: String? = null
        private set

    /** True while a scene started with [startScript] runs. */
    var isActive = false
        private set

    private var scenesDisabled = false

    val onTap = Signal<RsMotionEvent>()

    /** The village world the actor lives in. */
    val arena: Village
        get() = (landscape as VillageLandscape).village()

    /** The offset the actor moves by per second at [progress] (0..1) of the walk animation [name]. */
    open fun getWalkOffset(name: String, progress: Float): Float = walkSpeed

    /** Chooses and sets the actor's skin. */
    open fun initSkin() {
    }

    /** Once loaded, the actor is dressed. */
    override fun doLoaded() {
        super.doLoaded()
        initSkin()
        log("$name: skin $skinName")
    }

    protected fun setSkinNameInternal(name: String) {
        skinName = name
    }

    /** The props the actor animates with it, by name, with their offsets. */
    val props: MutableMap<String, Vec2> = LinkedHashMap()

    private var holdsProp = false

    fun setHoldsProp(value: Boolean) {
        holdsProp = value
    }

    /** Busy: a scene runs or a prop is held. */
    fun isBusy(): Boolean = isActive || holdsProp

    /**
     * Animates the prop [name] with the actor on [track] and [layer], at [offset] from it (and
     * [pivot]), from [start] s, mixed in [mix] s; [listener] hears when it is set.
     */
    fun animateProp(track: Int, layer: Int, name: String, listener: ((String) -> Unit)?, start: Float, mix: Float, offset: Vec2, pivot: Vec2 = Vec2(0f), alpha: Float = 1f) {
        props[name] = offset
        log("${this.name}: prop $name")
        listener?.invoke(name)
    }

    fun removeProp(name: String) {
        if (props.remove(name) != null) log("${this.name}: prop $name removed")
        holdsProp = false
    }

    /** Dresses the actor in skin [name] now. */
    fun setLook(name: String) {
        setSkinNameInternal(name)
        invalidateSkin()
    }

    /** Applies the skin anew. */
    fun invalidateSkin() {
        skinName?.let { spine.skeleton.setSkin(it) }
        spine.skeleton.setToSetupPose()
    }

    fun isScenesDisabled(): Boolean = scenesDisabled

    fun setScenesDisabled(value: Boolean) {
        scenesDisabled = value
    }

    /** The actor's animation and the house door's one when it comes out, for exit [i]. */
    open fun getExitAnimations(i: Int): Pair<String, String> = Pair("home_out", "open_home_out")

    /** How the actor goes into the house. */
    open fun createStateBehavior(): HouseScript.Behavior = HouseScript.DefaultBehavior()

    /** Seconds to cover [distance] at [speed] per second with [animName]; its own length when slower. */
    protected fun computeDuration(animName: String, speed: Float, distance: Float): Float {
        if (speed <= 0f) return super.getAnimationDuration(animName)
        return distance / speed
    }

    fun updateColors() {
        updateColorTransform()
    }

    /**
     * Plays the scene [script]: inside the actor's running script (its life's runner) when it has
     * one, on the actor itself otherwise.
     */
    fun startScript(script: ScriptSpineActor) {
        isActive = true
        val runner = this.script as? Runner
        val done: (Any?) -> Unit = { isActive = false }
        if (runner != null && this.script?.isRunning == true) {
            runner.playNext(script, done)
        } else {
            runScript(script, done)
        }
    }

    /** A script that runs the actor's scenes one after another. */
    interface Runner {
        /** Runs [script] before anything else the runner has queued. */
        fun playNext(script: ScriptSpineActor, callback: (Any?) -> Unit)
    }

    fun cancelScript() {
        this.script?.cancel()
        isActive = false
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    override fun doAdded() {
        super.doAdded()
        doStageAdded()
    }

    override fun doRemoved() {
        super.doRemoved()
        doStageRemoved()
    }

    /**
     * The eight walking directions, by angle in steps of 45 degrees: 0 left, 90 up (away), 180
     * right, 270 down (near), in view space (y down).
     */
    companion object {
        private val vectors = Array(8) { i ->
            val a = Math.toRadians(i * 45.0)
            geom.Vec2(-Math.cos(a).toFloat(), -Math.sin(a).toFloat())
        }

        /** The clearance (world units) kept from a border when walking each direction. */
        private val gaps = floatArrayOf(40f, 30f, 20f, 30f, 40f, 30f, 20f, 30f)

        /** The index (0..7) of the direction of [angle], which is normalized to 0..359. */
        fun directionIndex(angle: Int): Int = ((angle % 360 + 360) % 360) / 45

        fun directionVectors(): Array<geom.Vec2> = vectors

        fun directionGaps(): FloatArray = gaps

        /** Whether direction [index] runs along an axis (not a diagonal). */
        fun isAxisAligned(index: Int): Boolean = index % 2 == 0

        /** Whether [angle] points left or right. */
        fun isHorizontal(angle: Int): Boolean = directionIndex(angle) % 4 == 0
    }
}
