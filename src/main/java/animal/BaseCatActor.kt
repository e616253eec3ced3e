package animal

import action.Action
import action.AnimationRequest
import actions.Delay
import app.scene.CatActor
import events.EventBus
import location.Location
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import script.Script
import scripts.ScriptAction
import village.arena.AnimTask
import village.arena.ScriptSpineActor
import village.arena.SpineScene
import village.arena.Village
import kotlin.random.Random

/**
 * The base of the cat's scripts: the hooks a cat script fills in (start, the routine run each time
 * its queue runs empty, ticks, exit) and the cat's moves that the scripts share.
 */
abstract class BaseCatActor(id: String) : ScriptSpineActor(id) {

    /** The village's story flags: what goes on in the village now. */
    val storyFlags: EventBus
        get() = village.eventBus()

    val isDebugEnabled: Boolean
        get() = isDebug

    val navigation
        get() = nav

    /** The terrain the cat is on. */
    val currentTerrain: Location.Terrain
        get() = (spineActor as CatActor).terrain

    /** What the app knows of the user's place. */
    val appContext: AppContext by lazy { AppContext(geo.GeoInfo.fromLocale()) }

    class AppContext(val geoInfo: geo.GeoInfo)

    /** The ground's zones. */
    val ground
        get() = village.groundLayout

    /** How far and where the cat walks when nothing else calls it. */
    val walkParams: WalkParams by lazy { WalkParams() }

    private var pairBehavior: app.telletra.PairScript? = null

    /** The pair behaviour the cat plays in now, if any. */
    protected val behavior: app.telletra.PairScript?
        get() = pairBehavior

    /** The pair behaviour this script was given has ended. */
    val finished: Boolean
        get() = behavior?.isFinished == true

    /** The spot the cat plays this script at, if it went to one. */
    var currentTarget: SpineScene? = null

    inner class WalkParams {
        val terrain: Location.Terrain
            get() = currentTerrain

        /** A walk of 150 to 400 along [direction]. */
        fun distanceFor(direction: Int): Float = (150f + Random.nextFloat() * 250f) * util.DirectionHelper.sign(direction)
    }

    var direction: Int
        get() = spineActor.direction
        set(value) {
            spineActor.direction = value
        }

    /** The direction the cat faced as this script started: towards what its scene is about. */
    var direction2: Int = 2
        private set

    /** The cat sits facing [dir] and plays its sitting loop. */
    class Sequence(private val dir: Int) : Action() {
        private var looping = false

        fun setLooping(value: Boolean) {
            looping = value
        }

        override fun onStart() {
            script.actorDirection = dir
            script.animator.play(0, "sit/default", looping)
            if (looping) finish()
        }

        override fun onTick(dt: Float) {
            advanceTrack(0, dt)
        }
    }

    /** The side the cat came to its spot facing: 1 left, 2 right. */
    val side: Int
        get() = spineActor.direction

    // Hooks, in the order they are called.

    protected open fun subscribe() {}

    protected open fun onInit() {}

    protected open fun onStart() {}

    /** Called each time the queue has run empty; without an override the script has done its work. */
    protected open fun runRoutine() {
        onRunFinished()
    }

    protected open fun onTick() {}

    open fun postUpdate() {}

    protected open fun applyRandomScale() {}

    protected open fun updateZSmoothing(dt: Long) {}

    protected open fun unsubscribe() {}

    protected open fun onExit() {}

    protected open fun resetState() {}

    override fun doStart() {
        super.doStart()
        direction2 = spineActor.direction
        // A cat scene started on its spot takes up the activity the cat went to; a cat that plays an
        // activity frees it however this script ends (see releaseActivity).
        val actor = spineActor
        if (actor.goingActivity != null) actor.enterGoingActivity()
        if (actor.hasActivity() && !actor.isReleasePending()) actor.setReleaseCallback { actor.resetActivity() }
        applyRandomScale()
        subscribe()
        onInit()
        onStart()
    }

    override fun onEnterHook() {
        runRoutine()
    }

    /** A cat scene that ends its queue with an idle is over: the cat goes back to its life. */
    override fun onIdle() {
        if (actionQueue.isEmpty() && !isFinished) finish()
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        if (isFinished) return
        updateZSmoothing(delta)
        onTick()
        postUpdate()
    }

    override fun doFinish() {
        super.doFinish()
        unsubscribe()
        onExit()
        resetState()
    }

    /** Runs [b] as this script's pair behaviour. */
    fun setBehavior(b: app.telletra.PairScript) {
        pairBehavior = b
        pairScript = b
    }

    fun addAnimation(name: String) {
        enqueueCommand(AnimationRequest(name))
    }

    fun enqueueAction(a: Action) {
        enqueueCommand(a)
    }

    /** Puts the cat's actor into the village's container, if it is not there. */
    fun addToScene() {
        val container = village.container()
        if (spineActor.parent !== container) container.addChild(spineActor)
        (spineActor as CatActor).show()
    }

    /** Changes the cat's pose with the pose-change animations. */
    fun requestPose(pose: CatPose) {
        enqueueCommand((spineActor as CatActor).createPoseTrack(pose))
    }

    /** Sets the pose at once, with no animation. */
    fun setPoseImmediate(pose: CatPose) {
        (spineActor as CatActor).setPose(pose)
    }

    /** The cat's life takes [target] next: it goes to its spot and plays its scene there. */
    fun queueTarget(target: SpineScene) {
        var life: ScriptSpineActor = this
        while (life.parent is ScriptSpineActor) life = life.parent as ScriptSpineActor
        life.runScript(ScriptAction(target))
    }

    /** The cat walks out of the view the way it faces. */
    inner class WalkAway : ScriptSpineActor("walkAway") {
        override fun doStart() {
            super.doStart()
            val cat = this@BaseCatActor.spineActor as CatActor
            val x = cat.getOffViewportWorldX(cat.direction)
            enqueueCommand(actions.MoveTo(geom.Vec2(x, cat.worldZ)))
            addCallback { cat.onExit.dispatch(Actor2dEvent("exit", cat)) }
        }
    }

    /** A short walk along [dir]. */
    inner class WalkTo(dir: Int) : AnimTask() {
        init {
            setFacing(dir)
            setOffset(walkParams.distanceFor(dir))
        }
    }

    /** The cat is away, on [terrain]; [then] runs when it comes back facing [direction]. */
    fun walkTo(terrain: Location.Terrain, direction: Int, then: () -> Unit) {
        addCallbackAfter(Random.nextLong(5000L, 15000L)) {
            (spineActor as CatActor).setTerrain(terrain)
            spineActor.direction = direction
            then()
        }
    }

    /** Drops what the script does now and what it has queued; the script itself goes on. */
    fun disposeScript() {
        // Dropped, the running sub-script does not interrupt this one as a cancelled one would.
        (actionQueue.current() as? actions.RunScript)?.child?.parent = null
        actionQueue.clear()
        actionQueue.current().cancel()
    }

    /** Steps back from the road. */
    fun avoidRoad() {
        spineActor.direction = util.DirectionHelper.flip(spineActor.direction)
    }

    /** Starts the next step of the routine now. */
    fun scheduleNext() {
        advance()
    }

    /** A walk target chosen at random, or null. */
    fun pickRandomTarget(): SpineScene? = null

    /** The cat plays [pair] with its partner from now on. */
    fun refreshCat(pair: app.telletra.PairScript) {
        setBehavior(pair)
    }

    /** The queue starts again from its first waiting command. */
    fun reset() {
        actionQueue.rewind()
        actionQueue.start()
    }

    /** The script's pair behaviour, as a script's parent sees it. */
    val owner: DisplayObjectContainer
        get() = spineActor.parent ?: village.container()
}
