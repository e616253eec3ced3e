package grandpa

import action.Action
import actions.AnimationRequest
import anim.Rig
import geom.Vec2
import grandpastate.GrandpaState
import physics.MotionController
import rs.core.log
import village.action.MoveOffset
import village.action.Stand
import village.arena.ScriptSpineActor

/**
 * A scene grandpa plays on a path of the village's walking graph: [startAnimation] lays out its
 * tasks, then grandpa walks to his spot on the path (the last point, moved by the rig's offset), turns
 * into the first animation and plays the tasks in turn (those not blocked now). A [finish] called while the tasks are laid
 * out ends the scene after them.
 */
abstract class SpineScene(id: String) : ScriptSpineActor(id) {
    /** The points of a scene's path, each a navigation node with its location. */
    class Path(private val points: List<Point>) {
        class Point(val node: Int, val location: Vec2)

        fun getPoint(index: Int): Point = points[index]

        val size: Int
            get() = points.size
    }

    /** Grandpa. */
    val grandpa: GrandpaActor
        get() = spineActor as GrandpaActor

    /** Grandpa's condition, which dresses him. */
    protected val grandpaAnimator: GrandpaState
        get() = grandpa.grandpaState

    /** How grandpa moves on his own in the scene (rolls with or without inertia). */
    val motion = MotionController()

    /** The scene's path: the meadow's nodes 50, 52 and 46. */
    val path: Path by lazy { Path(listOf(50, 52, 46).map { Path.Point(it, nav.node(it).position()) }) }

    private var building = false
    private var finishAfterTasks = false
    private val tasks = ArrayList<Action>()
    // The animation each task plays, by which it may be blocked: a PlayAnimation's, a request's name.
    private val animationOf = HashMap<Action, String>()

    /** Dresses grandpa for the scene. */
    protected open fun applySkinAnim() {
    }

    /** Lays out the scene's tasks with [addTask] and [addAction]. */
    protected open fun startAnimation() {
    }

    /** How grandpa stands at the scene's spot. */
    open fun getRig(): Rig = Rig.NONE

    /**
     * The animation that takes grandpa from walking into [walkAnim] ([isFinish]: as the walk ends);
     * by default [walkAnim] itself, with nothing between.
     */
    open fun getWalkAnimOverride(walkAnim: String, isFinish: Boolean): String = walkAnim

    /** Whether [baseAnim] may not be played now: in the rain grandpa does not exercise. */
    open fun isAnimBlocked(baseAnim: String): Boolean = landscapeView.context.weather.rain

    fun addTask(task: Action) {
        if (building) tasks.add(task) else enqueueCommand(task)
    }

    /** Queues [request], which plays its own animations on grandpa's tracks. */
    fun addTask(request: AnimationRequest) {
        val action = request.toAction(this)
        animationOf[action] = request.animName
        addTask(action)
    }

    /** Queues [block], run when the tasks before it are done. */
    fun addAction(block: () -> Unit) {
        addTask(actions.Callback { block() })
    }

    fun setDirection(value: Int) {
        actorDirection = value
    }

    override fun doStart() {
        super.doStart()
        building = true
        applySkinAnim()
        startAnimation()
        building = false
        val rig = getRig()
        val end = path.getPoint(path.size - 1)
        log("$scriptId: at node ${end.node} offset ${rig.offset}, variant ${rig.variant}, phase ${rig.phase}")
        spineActor.setVisible(true)
        startWalking()
        enqueueCommand(MoveOffset(end.node, rig.offset))
        enqueueCommand(Stand())
        val first = tasks.filterIsInstance<action.AnimationRequest>().firstOrNull()
        val into = first?.let { getWalkAnimOverride(it.animation, true) }
        if (first != null && into != first.animation && !isAnimBlocked(first.animation)) enqueueCommand(action.AnimationRequest(into!!))
        for (task in tasks) {
            val animation = (task as? action.AnimationRequest)?.animation ?: animationOf[task]
            if (animation == null || !isAnimBlocked(animation)) enqueueCommand(task)
        }
        tasks.clear()
        animationOf.clear()
        if (finishAfterTasks) addAction { super.finish() }
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        if (!isRunning) return
        val entry = spineObject.getState().getCurrent(0) ?: return
        val name = entry.animationName ?: return
        val duration = entry.getTrackDuration()
        val speed = landscape.speedOf(name, if (duration > 0f) entry.getTrackTime() / duration else 1f)
        val dx = motion.step(delta / 1000f, if (speed.isNaN()) 0f else speed * (if (actorDirection == 1) -1f else 1f))
        if (dx != 0f) actor.setWorldX(actor.worldX + dx)
    }

    /** While the tasks are laid out, the scene ends after them; otherwise it ends now. */
    override fun finish() {
        if (building) finishAfterTasks = true else super.finish()
    }

    override fun doFinish() {
        super.doFinish()
        landscape.setSpeedFunction(null)
    }

    companion object {
        /** His skins for the sun. */
        val nakedSkins: Array<String>
            get() = GrandpaBase.nakedLayers
    }
}
