/*
 * Drives one Spine landscape actor in a village through a queue of commands: animation requests,
 * moves, delays, callbacks and nested scripts. The actor setter fetches the village navigation,
 * doStart applies the enter and end animations and subscribes to direction changes, and doFinish
 * and finish undo that and stop and release the queue. Each tick, doTick first checks that the
 * actor and its skeleton are still usable. Only a script without a parent advances its queue.
 * doTick also syncs paired track times, samples a debug trace and fires approach callbacks. Pair
 * scripts and an injectable AI function supply further commands, and subclasses fill the open
 * hooks that choose turn, transition and timing behaviour.
 */
package village.arena

import action.Action
import action.AnimationRequest
import action.Idle
import actions.Callback
import actions.Delay
import actions.MoveTo
import actions.PlayBlendless
import actions.RunScript
import time.Clock
import util.Debug
import crash.CrashReport
import events.EventBus
import geom.Color
import geom.Vec2
import geom.Vec3
import grid.GridView
import yo.lib.mp.gl.landscape.core.LandscapeView
import layer.Layer
import naming.NameHash
import navigation.Navigation
import path.PathGraph
import timeline.AnimationObserver
import village.VillageLandscape
import yo.nativeland.village.ActivityResult
import app.telletra.PairScript
import render.Renderer
import render.RendererConfig
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.ActorTrace
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneEnum
import script.Script
import scripts.ScriptAction
import spine.actor.SpineLandscapeActor
import spine.actor.TrackConfig
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * The ActorScript gets no actor here, so actor or attach must be set before nav or any of the lazy
 * view fields below is read, since all of them go through the actor.
 */
abstract class ScriptSpineActor(id: String) : ActorScript(null) {

    val scriptId: String = id

    /**
     * Created on first access, so finish's stop and release create a queue even for a script that
     * never queued anything.
     */
    val actionQueue: ActionQueue by lazy { ActionQueue(this) }

    val motionParams: MotionParams by lazy { MotionParams(this) }

    val spineWrapper: SpineWrapper by lazy { SpineWrapper(this) }

    /**
     * Open so a subclass can supply its own animator; playTransition starts every track-0
     * animation through it.
     */
    open val animator: SpineAnimator by lazy { SpineAnimator(this) }

    private val ready: Boolean = true

    /**
     * Both the trace lookup and the approach lookup search this container's children by name hash.
     */
    val container: DisplayContainer by lazy { village.container() }

    protected val gridView: GridView by lazy { landscapeView.gridView() }

    protected val layer: Layer by lazy { gridView.layer() }

    protected val renderer: Renderer by lazy { gridView.renderer() }

    private val rendererConfig: RendererConfig by lazy { gridView.rendererConfig() }

    protected val landscapeName: String by lazy { gridView.rendererConfig().landscapeName() }

    /**
     * Read once when the script is built. doTick reads Debug.timeSpeed() again each tick, so a
     * later change alters elapsedMs but not timeToTarget.
     */
    val speedFactor: Float = Debug.timeSpeed()

    protected val rotationSpeed: Float = 1f

    /**
     * Seeded from the clock plus this object's hash code, so scripts created at the same moment
     * usually draw different sequences.
     */
    protected val random: Random by lazy { Random(Clock.now() + hashCode()) }

    val linkedScripts: MutableSet<ScriptSpineActor> = LinkedHashSet()

    /**
     * Assigned only by the actor setter, so reading it before an actor is set throws.
     */
    lateinit var nav: Navigation
        protected set

    open var speed: Float = 100f

    var ignoreActorsStatic: Boolean = false

    // When set, animations are started without mixing
    protected var noMix: Boolean = false

    private val walkableNavigation: Navigation by lazy { nav.filter(listOf(9, 34, 2, 3)) }

    /**
     * World positions sampled for the trace, oldest first, capped at 30 entries in doTick.
     */
    private val positionHistory: MutableList<Vec2> = ArrayList()

    private var sampleTimer: Long = 0

    /**
     * Looks for the child named after the actor plus "_trace". The first child with a matching
     * hash ends the search, and a match that is not an ActorTrace gives null. Being lazy, the
     * result is fixed on first use, so a trace added later is never picked up.
     */
    private val traceContainer: ActorTrace? by lazy {
        val container = this.container
        val traceLabel = this.actor.getName() + "_trace"
        val traceHash = NameHash.fromString(traceLabel)
        var trace: ActorTrace? = null

        for (child: DisplayObject in container.getChildren()) {
            if (child.nameHash == traceHash) {
                trace = if (child is ActorTrace) child else null
                break
            }
        }

        trace
    }

    /**
     * With Debug.enabled, this flag (or the actor's own debug flag) logs AI and state changes.
     */
    var isDebug: Boolean = false
        protected set

    /**
     * Subtracted from the actor's world position in worldPosition.
     */
    val offset: Vec2 = Vec2(0f)

    /**
     * Pairs of leader and follower entries. On each tick where the leader is track 0's current
     * entry, the follower's track time is set to the leader's. setState empties the list.
     */
    val trackPairs = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    private val approaches: MutableList<ApproachData> = ArrayList()

    open val destination: Destination? = null

    private var enterAnimation: String? = null

    /**
     * Passed to the actor in doStart; finish resets the actor's animations when this or the enter
     * animation is set.
     */
    var endAnimation: String? = null

    /**
     * Bit flags tested by hasFlag and copied onto the ScriptAction that goAndRun builds.
     */
    var flags: Int = 0

    var directionLocked: Boolean = false

    /**
     * Scaled by Debug.timeSpeed() as it accumulates, so it is game time rather than wall time.
     */
    var elapsedMs: Long = 0
        private set

    val elapsedSeconds: Float
        get() = elapsedMs / 1000f

    /**
     * Each non-null pair is started as soon as it is assigned; assigning null only drops the
     * reference.
     */
    protected var pairScript: PairScript? = null
        set(value) {
            field = value
            value?.start()
        }

    /**
     * Set by injectAi and cleared by extractAi; thinkingAi casts it to a function taking this
     * script.
     */
    var ai: Function1<*, *>? = null
        private set

    /**
     * When set, doTick returns right after super.doTick: the load check still runs, but the queue,
     * timers, trace, track sync and approaches all stop.
     */
    private var paused: Boolean = false

    val spineActor: SpineLandscapeActor
        get() = actor as SpineLandscapeActor

    @JvmName("actorOf")
    fun getActor(): SpineLandscapeActor = spineActor

    val spineObject: SpineObject
        get() = this.actor.content as SpineObject

    /**
     * Follows parent links to the top. The as cast throws if any ancestor is a Script of another
     * kind.
     */
    val rootScript: ScriptSpineActor
        get() {
            var result = this
            while (result.parent != null) {
                result = result.parent as ScriptSpineActor
            }
            return result
        }

    var actorDirection: Int
        get() = spineActor.getDirection()
        set(value) {
            spineActor.setDirection(value)
        }

    val landscapeView: LandscapeView
        get() = spineActor.landscapeView

    val landscape: VillageLandscape
        get() = this.landscapeView.landscape() as VillageLandscape

    val village: Village
        get() = landscape.village()

    @get:JvmName("villageSceneOf")
    val villageScene: Village
        get() = village

    fun getVillageScene(): Village = village

    fun eventBus(): EventBus = village.eventBus()

    val scene: SceneEnum
        get() = village.scene()

    /**
     * Built fresh on each read. For example, an actor at world (100, 700) with offset (10, 0)
     * gives (90, 700).
     */
    val worldPosition: Vec2
        get() = Vec2(actor.getWorldX(), actor.getWorldZ()).minus(offset)

    fun setEnterAnimation(name: String?) {
        this.enterAnimation = name
    }

    fun setPaused(value: Boolean) {
        if (paused == value) {
            return
        }
        paused = value
    }

    /**
     * Recursion makes the outermost ancestor answer first, then each script down to this one; the
     * first result other than PASS is returned. The default checkActivity returns REJECT rather
     * than PASS, so any ancestor that does not override it decides for the whole chain.
     */
    fun requestActivity(activity: String): ActivityResult {
        val parentScript = parent
        if (parentScript is ScriptSpineActor) {
            val result = parentScript.requestActivity(activity)
            if (result !== ActivityResult.PASS) return result
        }
        return checkActivity(activity)
    }

    protected open fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    /**
     * doInit dispatches a plain EventBus.Event with type "appear", not this class.
     */
    inner class AppearEvent(type: String) : EventBus.Event(type, this@ScriptSpineActor, 0, true)

    fun addPlayAnimation(name: String, loop: Boolean = false, queue: Boolean = false) {
        val scriptAction = AnimationRequest(name, loop, queue)
        actionQueue.add(scriptAction)
    }

    /**
     * Plays one loop of the looping animation [name]; the queue waits for its end, so a pair's two
     * sides keep their turns together.
     */
    fun playLoop(name: String) {
        actionQueue.add(AnimationRequest(name))
    }

    fun addPlayAnimationBlendless(name: String, loop: Boolean = false, queue: Boolean = false) {
        val a = PlayBlendless(name, loop, queue)
        actionQueue.add(a)
    }

    /**
     * The finish listener fires once. It skips the callback when this script is no longer started
     * or when the Delay was cancelled, for instance by cancelAll while it was the current action.
     */
    fun addCallbackAfter(delay: Long, callback: () -> Unit) {
        val a: Action = Delay(delay)
        a.onFinish().once { it: Action ->
            if (!this.isStarted) return@once
            if (!it.isCancelled()) {
                callback()
            }
        }
        actionQueue.add(a)
    }

    /** The pair that may take this script's actor over (cancel what it does to play it); null: none. */
    var cancelableBy: PairScript? = null
        private set

    fun setCancelable(pair: PairScript) {
        cancelableBy = pair
    }

    /** The actor runs [script] instead of this one. */
    fun replaceWith(script: Script) {
        spineActor.runScript(script)
    }

    /** The actor takes up the activity it went to and plays it with its partner as [pair]. */
    fun startActivity(pair: PairScript) {
        if (spineActor.goingActivity != null) spineActor.enterGoingActivity()
        pairScript = pair
    }

    fun enqueueCommand(cmd: Action) {
        actionQueue.add(cmd)
    }

    fun runScript(script: Script, callback: ((Script) -> Unit)? = null) {
        enqueueCommand(RunScript(script, callback))
    }

    fun addCallback(callback: (Action) -> Unit) {
        actionQueue.add(Callback(callback))
    }

    fun addWait(ms: Long) {
        actionQueue.add(Delay(ms))
    }

    fun addNext(cmd: Action) {
        actionQueue.addNext(cmd)
    }

    fun addNext(script: Script, callback: ((Script) -> Unit)? = null) {
        addNext(RunScript(script, callback))
    }

    fun addNextCallback(callback: (Action) -> Unit) {
        addNext(Callback(callback))
    }

    // Runs the command immediately; the queue must be empty
    fun run(cmd: Action) {
        check(actionQueue.isEmpty())
        actionQueue.add(cmd)
        check(actionQueue.processNext()) {
            "processNext() failed, script=" + scriptId + ", actor=" + actor.getName()
        }
    }

    fun run(script: Script, callback: ((Script) -> Unit)? = null) {
        run(RunScript(script, callback))
    }

    /**
     * cancelAll empties the queue before onRunFinished runs, so the script finishes, unless
     * onBeforeRunFinish queues new commands, in which case an Idle is added after them.
     */
    override fun interrupt() {
        super.interrupt()
        cancelAll()
        onRunFinished()
    }

    /**
     * Interrupting the parent in turn cancels the parent's queue and interrupts its own parent, so
     * the whole chain up to the root is stopped before this queue is cleared.
     */
    fun cancelAll() {
        val parentScript = parent
        (parentScript as? ScriptSpineActor)?.interrupt()
        actionQueue.current().cancel()
        actionQueue.clear()
    }

    /**
     * The hook runs first so it can still queue commands; a non-empty queue then gets an Idle
     * instead of finishing the script.
     */
    protected open fun onRunFinished() {
        onBeforeRunFinish()
        if (actionQueue.isEmpty()) {
            finish()
        } else {
            enqueueCommand(Idle())
        }
    }

    /**
     * Both casts throw unless the actor is a SpineLandscapeActor in a VillageLandscape. This
     * setter is the only place nav is assigned.
     */
    override var actor: Actor
        get() = super.actor
        set(value) {
            super.actor = value
            val context = (value as SpineLandscapeActor).getLandscape() as VillageLandscape
            nav = context.village().navigation()
        }

    protected open fun onBeforeRunFinish() {
    }

    protected open fun onExtractAI() {
    }

    protected open fun onSignal() {
    }

    protected open fun onReact() {
    }

    open fun onAppear() {
    }

    open fun onDirectionChanged(changed: Boolean) {
    }

    open fun onStep(step: Int) {
    }

    protected open fun onApproach(data: ApproachData) {
    }

    fun signal() {
        onSignal()
    }

    open fun react() {
        onReact()
    }

    open fun baseAngle(): Float {
        return 0f
    }

    /**
     * onAppear runs before the "appear" event is dispatched, so listeners see the state it sets;
     * the timers are reset last.
     */
    override fun doInit() {
        super.doInit()
        onAppear()
        eventBus().dispatch(EventBus.Event("appear", this))
        resetTimer()
    }

    /**
     * A cancelled sub-script never finishes its parent. A sub-script that completes normally
     * finishes the parent only when the actor's autoFinish allows it.
     */
    override fun doSubScriptFinish(subScript: Script) {
        super.doSubScriptFinish(subScript)

        if (!subScript.isCancelled && spineActor.autoFinish()) {
            finish()
        }
    }

    /**
     * Detaches the direction listener that doStart added and the listeners on the actor's tracks,
     * and drops the approach watches and trace points; onExitHook runs after all of that.
     */
    override fun doFinish() {
        super.doFinish()
        p("[" + this.landscapeView.ticker().time + "] finish script: " + this.scriptId + " for " + spineActor.getName())

        spineActor.onDirectionChange.remove(this::onActorDirectionChange)
        for (track in spineActor.trackEntries) {
            track?.removeListener()
        }

        approaches.clear()
        traceContainer?.clear()
        onExitHook()
    }

    /**
     * The enter and end animations are handed to the actor only when set. The animation listener
     * is cleared and the time scale is reset to 1 before the script's own commands play.
     */
    override fun doStart() {
        super.doStart()

        if (enterAnimation != null) {
            spineActor.setEnterAnimation(enterAnimation!!)
        }
        if (endAnimation != null) {
            spineActor.setEndAnimation(endAnimation!!)
        }
        spineActor.setAnimationListener(null)
        spineActor.setTimeScale(1f)

        p("[" + this.landscapeView.ticker().time + "] start script: " + this.scriptId + " for " + spineActor.getName())

        // Writes the actor's current direction back through the actorDirection setter before
        // subscribing, so later changes arrive through onActorDirectionChange.
        actorDirection = this.actor.getDirection()
        this.actor.onDirectionChange.add(this::onActorDirectionChange)
    }

    /**
     * The actor is marked inactive only while this script is still its script, so a script that
     * has already been replaced does not deactivate its successor.
     */
    override fun finish() {
        super.finish()
        if (endAnimation != null || enterAnimation != null) {
            spineActor.resetAnimations()
        }
        actionQueue.stop()
        actionQueue.release()
        if (spineActor.getScript() == this) {
            val name = spineActor.getName()
            val cancelled = isCancelled
            p("finish for " + name + ", this=" + this + ", isCancelled=" + cancelled)
            spineActor.setScriptActive(false)
        }
    }

    private fun onActorDirectionChange() {
        actorDirection = this.actor.getDirection()
        onDirectionChanged(true)
    }

    /**
     * elapsedMs grows by delta times the debug speed; for example, a 16 ms tick at speed 2 adds
     * 32.
     */
    override fun doTick(delta: Long) {
        val deltaMs = delta.toFloat()
        val deltaSeconds = deltaMs / 1000f
        elapsedMs += (deltaMs * Debug.timeSpeed()).toLong()

        // A disposed actor, an unloaded skeleton or a handle of -1 records diagnostics in
        // CrashReport and then throws, before any update touches the skeleton.
        if (this.actor.isDisposed() || !this.spineObject.isLoaded() || this.spineObject.getHandle() == -1) {
            val report = CrashReport
            report.setBool("actor.isDisposed", this.actor.isDisposed())
            report.setBool("actor.isOnStage", this.actor.isOnStage())
            report.setBool("obj.isLoaded", this.spineObject.isLoaded())
            report.setBool("obj.isDisposed", this.spineObject.isDisposed())
            report.setString("obj.path", this.spineObject.getPath())
            report.setString("obj.skelHash", this.spineObject.getSkelHash())
            report.setInt("obj.handle", this.spineObject.getHandle())
            report.setString("name", this.actor.getName())
            throw IllegalStateException("actor is disposed or obj is NOT loaded")
        }

        super.doTick(delta)

        if (paused) return
        onUpdate()

        // Everything from here to endUpdate runs between the actor's beginUpdate and endUpdate
        // calls.
        spineActor.beginUpdate()

        // Only a script with no parent ticks its queue here, using seconds.
        if (parent == null) {
            actionQueue.tick(deltaSeconds)
        }
        updateTimer(delta)

        // Sample the position for the debug trace every 200 ms, keeping the last 30 points
        this.sampleTimer += delta
        val trace = this.traceContainer
        if (trace != null && sampleTimer >= 200L) {
            positionHistory.add(this.worldPosition)

            if (positionHistory.size > 30) {
                positionHistory.removeFirst()
            }
            this.sampleTimer = 0

            // Each stored world point is projected to the screen, with screenX using x and z and
            // screenY using z alone with x set to 0.
            val points = Array(positionHistory.size) { i ->
                val pos = positionHistory[i]

                val projector = landscape.getProjector()
                Vec2(
                    projector.screenX(pos.data()[0], pos.data()[1]),
                    projector.screenY(0f, pos.data()[1])
                )
            }
            trace.setPoints(points)

            // Opacity is the square root of index over count, so older points fade out. With 30
            // points, index 0 is 0, index 15 is about 0.71 and index 29 about 0.98.
            val colors = Array(positionHistory.size) { i ->
                val opacity = sqrt(i.toFloat() / positionHistory.size)
                Color(1f, 0.5f, 0f, opacity)
            }

            trace.setColors(colors)
        }

        // Only track 0's current entry can drive the paired tracks.
        val current = spineObject.getState().getCurrent(0)

        if (current != null) {
            for (pair in this.trackPairs) {
                if (pair.first == current) {
                    pair.second.setTrackTime(pair.first.getTrackTime())
                }
            }
        }

        updateApproaches()

        spineActor.endUpdate()
    }

    // Fires onApproach once each time a watched actor comes within its distance
    private fun updateApproaches() {
        for (data in approaches) {
            // The name lookup repeats on every tick until an actor is found; once found, the actor
            // is cached for good.
            if (data.cachedActor == null) {
                val hash = NameHash.fromString(data.actorName)
                var found: DisplayObject? = null
                for (child: DisplayObject in container.getChildren()) {
                    if (child.nameHash == hash) {
                        found = child
                        break
                    }
                }
                data.cachedActor = found as? SpineLandscapeActor
            }
            val other = data.cachedActor
            // A missing or unloaded actor leaves isInside unchanged, so it does not count as
            // having left.
            if (other == null || !other.spine.isLoaded()) {
                continue
            }
            val delta = Vec2(other.getWorldX(), other.getWorldZ()).minus(worldPosition)
            // Squared distances avoid a square root. With dist 50 and an offset of (30, 40), 2500
            // <= 2500 counts as inside.
            if (delta.data()[0] * delta.data()[0] + delta.data()[1] * delta.data()[1] <= data.dist * data.dist) {
                if (!data.isInside) {
                    data.isInside = true
                    onApproach(data)
                    // Incremented after onApproach, so the callback still sees the previous count.
                    data.approachCount = data.approachCount + 1
                }
                continue
            }
            // Cleared on leaving, so the next entry fires onApproach again.
            data.isInside = false
        }
    }

    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /**
     * The hook runs first. The parent is asked only when this script holds no AI itself, and this
     * script's AI is cleared in either case.
     */
    fun extractAi() {
        if (Debug.enabled && (isDebug || spineActor.isDebug())) {
            p("=== " + actor.getName() + ": extractAI")
        }
        onExtractAI()
        // A script run inside another one gives up the AI that the enclosing script holds.
        if (ai == null) (parent as? ScriptSpineActor)?.extractAi()
        ai = null
    }

    fun injectAi(func: Function1<*, *>) {
        if (Debug.enabled && (isDebug || spineActor.isDebug())) {
            p("=== " + actor.getName() + ": injectAI")
        }
        ai = func
    }

    /**
     * Compared with ==, so only the same function object as the injected one matches.
     */
    fun extractAiIfMatches(func: Function1<*, *>): Boolean {
        if (ai == func) {
            extractAi()
            return true
        }
        return false
    }

    open fun setState(action: Action) {
        if (Debug.enabled && (isDebug || spineActor.isDebug())) {
            p("===" + actor.getName() + ".setState \"" + action.name + "\"")
        }
        // Any change of state ends the track-time syncing done in doTick.
        trackPairs.clear()
    }

    fun hasFlag(flag: Int): Boolean {
        // True when any bit of flag is set in flags; for example, flag 0b110 with flags 0b010
        // gives true.
        return (flag and flags).toUInt() != 0u
    }

    fun isRunning(): Boolean {
        // True only while the current command is a MoveTo and the actor's gait is "run".
        return actionQueue.currentType() == MoveTo::class && spineActor.gait() == "run"
    }

    // Time left to reach the target of the current move, in animation units
    fun timeToTarget(): Float {
        val root = rootScript
        // Returns 0 unless the root's current command is a MoveTo. The target comes from the
        // MoveTo that find returns, or else from the current one.
        val current = root.actionQueue.current() as? MoveTo ?: return 0f
        val found = root.actionQueue.find(MoveTo::class)
        val delta = ((found as MoveTo?) ?: current).target(this).minus(worldPosition)
        val distance = sqrt(delta.data()[0] * delta.data()[0] + delta.data()[1] * delta.data()[1])
        // A zero stride falls back to half the actor's step length, times 1.35 under INERTIA
        // motion; if that is also zero the result is 0 rather than a division by zero.
        var stride = motionParams.stride().value()
        if (abs(stride - 0f) < 1e-06f) {
            stride = spineActor.stepLength() * 0.5f
            if (motionParams.motionType() == SpineLandscapeActor.InertiaMode.INERTIA) {
                stride *= 1.35f
            }
        }
        if (abs(stride - 0f) < 1e-06f) {
            return 0f
        }
        // For example, a distance of 200 with stride 40, world scale 1 and speedFactor 1 gives 5.
        return distance / (spineActor.worldScale() * speedFactor * stride)
    }

    fun ellipseWeight(pos: Vec2): Float {
        // A smooth falloff inside an ellipse. At (-1000, 650), x and z are 0, t is 1 and the
        // weight is 1·1·(3-2)·25 = 25. It drops to 0 on and outside the ellipse's edge.
        val x = (pos.data()[0] + 1000f) / 530f
        val z = (pos.data()[1] - 650f) / 125f
        val t = max(1f - x * x - z * z, 0f)
        return t * t * (3f - t * 2f) * 25f
    }

    fun getRelativeImagePosition(srcWS: Vec2, dstWS: Vec2): Vec2 {
        // Both points are projected, and the result is the destination minus the source in image
        // space.
        val dst = this.toImageSpace(dstWS)
        val src = this.toImageSpace(srcWS)
        val relative = dst.minus(src)
        return relative
    }

    fun toImageSpace(posWS: Vec2): Vec2 {
        // A z below 1e-6 is logged and raised to 1e-6 before the point is projected at height 0.
        if (posWS.data()[1] < 0.000001f) {
            severe(this.actor.getName() + ".toImageSpace() z is too small: " + posWS.data()[1] + ". worldZ=" + this.actor.getWorldZ())
            posWS.data()[1] = 0.000001f
        }
        return this.landscapeView.camera().project(Vec3(posWS.data()[0], 0f, posWS.data()[1]))
    }

    fun toImageSpace(posWS: Vec3): Vec2 {
        if (posWS.data()[2] < 0.000001f) {
            severe(this.actor.getName() + ".toImageSpace() z is too small: " + posWS.data()[2] + ". worldZ=" + this.actor.getWorldZ())
            posWS.data()[2] = 0.000001f
        }
        return this.landscapeView.camera().project(posWS)
    }

    fun toWorldPositionOnGround(posIS: Vec2): Vec3 {
        // The camera's depth for the image y serves as the third component passed to
        // toWorldPositionAtHeight.
        return this.toWorldPositionAtHeight(posIS, this.landscapeView.camera().depthAt(posIS.data()[1]))
    }

    fun toWorldPositionAtHeight(posIS: Vec2, h: Float): Vec3 {
        return Vec3(
            this.landscapeView.camera().worldX(posIS.data()[0], h),
            this.landscapeView.camera().worldY(posIS.data()[1], h),
            h
        )
    }

    fun setPositionToNode(node: Int, dx: Float = 0f, dz: Float = 0f) {
        // Unlike spawn, this moves the actor without stopping it first.
        val pos = nav.node(node).position()
        actor.setWorldX(pos.data()[0] + dx)
        actor.setWorldZ(pos.data()[1] + dz)
    }

    protected fun spawn(node: Int, dx: Float = 0f, dz: Float = 0f) {
        stopActor()
        val pos = nav.node(node).position()
        actor.setWorldX(pos.data()[0] + dx)
        actor.setWorldZ(pos.data()[1] + dz)
    }

    protected fun spawn(node: Int, offset: Vec2) {
        spawn(node, offset.data()[0], offset.data()[1])
    }

    /**
     * Sets actor position.
     *
     * @param position position in world space (x, z).
     */
    protected fun placeActorAtWorldPos(position: Vec2) {
        this.placeActorAt(position.data()[0], position.data()[1])
    }

    protected fun placeActorAt(x: Float, z: Float) {
        stopActor()
        actor.setWorldX(x)
        actor.setWorldZ(z)
    }

    fun stopActor() {
        spineActor.stop()
    }

    /**
     * The speed is copied from the actor at the moment of the switch, so later changes to runSpeed
     * are not picked up.
     */
    fun startRunning() {
        spineActor.setGait("run")
        speed = spineActor.runSpeed
    }

    fun startWalking() {
        spineActor.setGait("walk")
        speed = spineActor.walkSpeed
    }

    /**
     * Ten names per gait. "stand" and "rotation/0" are shared, so the walk and run sets together
     * hold 18 names.
     */
    private fun moveAnimationsFor(gait: String): Set<String> {
        return setOf(
            "$gait/turn", "$gait/start", "$gait/stop", "$gait/end", "$gait/finish", "$gait/stay",
            "stand", "$gait/default", "$gait/0", "rotation/0"
        )
    }

    protected open fun moveAnimations(): Set<String> {
        return moveAnimationsFor("walk") + moveAnimationsFor("run")
    }

    open fun turnAnimations(cur: String, next: String): Array<String>? {
        // Both names must be move animations; the turn uses the actor's current gait, not the gait
        // named in cur.
        if (moveAnimations().contains(cur) && moveAnimations().contains(next)) {
            return arrayOf(spineActor.gait() + "/turn")
        }
        return null
    }

    protected open fun transitionAnimations(cur: String, next: String): Array<String>? {
        return null
    }

    open fun getTurnAnimation(angle: Float, forward: Boolean): String {
        var name: String? = null
        if (forward) {
            // An angle under 20 degrees in magnitude picks no turn. Under 60 picks the 45 variant,
            // and anything larger picks the 90 one; forward uses gait/45 and gait/90, backward
            // uses gait/from_45 and gait/from_90. For example, -70 forward gives gait/90.
            if (!(abs(angle) < 20f)) {
                name = if (abs(angle) < 60f) {
                    spineActor.gait() + "/45"
                } else {
                    spineActor.gait() + "/90"
                }
            }
        } else if (!(abs(angle) < 20f)) {
            name = if (abs(angle) < 60f) {
                spineActor.gait() + "/from_45"
            } else {
                spineActor.gait() + "/from_90"
            }
        }
        // A missing or skipped turn falls back to gait/0, then gait/gait, then gait/default, and
        // finally "walk/0" even when the gait is run.
        if (name == null || !spineObject.getState().hasAnimation(name)) {
            name = if (spineObject.getState().hasAnimation(spineActor.gait() + "/0")) {
                spineActor.gait() + "/0"
            } else if (spineObject.getState().hasAnimation(spineActor.gait() + "/" + spineActor.gait())) {
                spineActor.gait() + "/" + spineActor.gait()
            } else if (spineObject.getState().hasAnimation(spineActor.gait() + "/default")) {
                spineActor.gait() + "/default"
            } else {
                "walk/0"
            }
        }
        // A name that still does not exist is only logged and is returned anyway.
        if (!spineObject.getState().hasAnimation(name)) {
            severe("=== " + actor.getName() + ": can't find \"" + name + "\". Animation can look weird")
        }
        return name
    }

    open fun getTimeScale(track: Int, name: String): Float {
        // Only walk animations on track 0 follow the actor's walk time scale.
        if (name.startsWith("walk/") && track == 0) {
            return spineActor.walkTimeScale()
        }
        if (name.startsWith("rotation/")) {
            return rotationSpeed
        }
        return 1f
    }

    open fun getTransitionDelay(cur: String, next: String): Float {
        // Checks run in order: noMix, then an empty current name, then a flipped gait animation,
        // then rotation to rotation. Each of these gives no mixing; anything else mixes for 0.25.
        if (noMix) {
            return 0f
        }
        if (cur == "") {
            return 0f
        }
        if (cur.startsWith(spineActor.gait() + "/") && cur.contains("_flip_")) {
            return 0f
        }
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) {
            return 0f
        }
        return 0.25f
    }

    open fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        mix: Float = Float.NaN,
        onFinish: (Boolean) -> Unit = {}
    ): SpineTrackEntry? {
        // A NaN mix is passed through unchanged to the animator.
        return playTransition(cur, next, loop, true, mix, onFinish)
    }

    protected fun playTransition(
        cur: String,
        next: String,
        loop: Boolean,
        useTransition: Boolean,
        mix: Float,
        onFinish: (Boolean) -> Unit
    ): SpineTrackEntry? {
        val transitions = transitionAnimations(cur, next)
        // Clears the listener on track 0 before anything new is played on it.
        spineActor.trackEntries[0]?.removeListener()
        if (useTransition && transitions != null && spineObject.getState().hasAnimation(transitions[0])) {
            // Queue the transition animations, then the target animation after them
            var mixDuration = mix
            var queued = false
            for (name in transitions) {
                // Only the first transition uses the caller's mix and replaces the track; each
                // later one, and the target, is queued with a 0.04 mix. For example, with
                // transitions a and b and mix 0.2: a plays with 0.2, while b and the target are
                // queued with 0.04.
                animator.play(0, TrackConfig(name, false, queued, false, 0f, mixDuration))
                mixDuration = 0.04f
                queued = true
            }
            val entry = animator.play(0, TrackConfig(next, loop, queued, false, 0f, mixDuration))
            // Called as soon as everything is queued, not when the transitions end.
            onFinish(true)
            return entry
        }
        if (transitions != null) {
            // When transitions exist but are skipped, onFinish receives false if transitions were
            // wanted and true if they were disabled; with no transitions it is never called.
            onFinish(!useTransition)
        }
        // noMix makes getTransitionDelay return 0 during this play call when transitions are disabled.
        noMix = !useTransition
        val entry = animator.play(0, TrackConfig(next, loop, false, false, 0f, mix))
        noMix = false
        return entry
    }

    fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineLandscapeActor) -> Unit = {}
    ): SpineLandscapeActor {
        // The actor's name serves as both the loaded name and the atlas name; a null name throws
        // IllegalArgumentException here, and IllegalStateException in loadSkeletonFromAtlas.
        val name = requireNotNull(this.actor.getName())
        return loadSkeletonFromAtlas(name, skeletonName, defAnimation, scale, onLoaded)
    }

    protected fun loadSkeletonFromAtlas(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineLandscapeActor) -> Unit
    ): SpineLandscapeActor {
        val factory = village.skeletonLoader()
        val name = checkNotNull(this.actor.getName())
        return factory.load(name, skeletonName, atlasName, defAnimation, scale, onLoaded)
    }

    open fun getAngleByAnimation(anim: String, time: Float = 0f, duration: Float = 1f): Int {
        return 0
    }

    fun getAngleByTrack(track: SpineTrackEntry): Int {
        // A track with no animation name counts as angle 0.
        val animationName = track.getAnimationName() ?: return 0
        return getAngleByAnimation(animationName, track.getTrackTime(), track.getTrackDuration())
    }

    fun goAndRun(script: ScriptSpineActor, callback: ((Script) -> Unit)? = null) {
        // The script is bound to this actor before anything runs. With a destination, a
        // ScriptAction built from that destination and carrying the script's flags is run instead
        // of the script, and run requires this queue to be empty.
        script.actor = actor
        var runner: ScriptSpineActor = script
        val destination = script.destination
        if (destination != null) {
            val sa = ScriptAction(destination)
            sa.flags = script.flags
            runner = sa
        }
        run(runner, callback)
    }

    override fun toString(): String {
        return "ScriptSpineActor, id=$scriptId"
    }

    val animationTimeline: AnimationObserver
        get() = village.animationTimeline

    /** Starts the next queued command now, unless one is running. */
    fun advance() {
        actionQueue.advance()
    }

    /** Queues an animation on track 0 that holds the queue until it has played. */
    fun playAnimation(name: String) {
        enqueueCommand(AnimationRequest(name))
    }

    /**
     * Asks the injected AI (a pair's thinking) for the next commands, when the queue has run empty. A
     * script run inside another one thinks with the AI injected into the enclosing script, reached
     * through the go-to scripts ([ScriptAction]) in between; a go-to itself does not think, nor does a
     * script run by another script's own work (a run inside a scene), nor one after which more of the
     * enclosing script's commands wait. False when no AI is asked.
     */
    fun askAi(): Boolean {
        // No AI found means nothing is called and false is returned.
        val think = thinkingAi() ?: return false
        think(this)
        return true
    }

    /**
     * Called when the queue has run empty and no AI is injected: the script enters its idle state.
     * Without an override the script has done its work and finishes.
     */
    /** Called on every tick the script runs, before its queue: the script's own time-driven state. */
    open fun onUpdate() {}

    open fun onEnterHook() {
        // By default this ends the script when its queue is empty, and otherwise queues an Idle.
        onRunFinished()
    }

    /** Called as the script finishes, after its own teardown. */
    open fun onExitHook() {}

    /**
     * For example, with script C inside ScriptAction B inside A, and A holding an AI: C holds
     * none, and B's queue is empty, so B is checked. B holds none but is a ScriptAction, so A is
     * checked, and A's AI is returned if A's queue is empty. A plain script in B's place would
     * stop the search and give null.
     */
    private fun thinkingAi(): ((ScriptSpineActor) -> Unit)? {
        if (this is ScriptAction) return null
        var s: ScriptSpineActor = this
        while (true) {
            @Suppress("UNCHECKED_CAST")
            s.ai?.let { return it as (ScriptSpineActor) -> Unit }
            val up = s.parent as? ScriptSpineActor ?: return null
            if (s !== this && s !is ScriptAction) return null
            // Not while more of the enclosing script's own commands wait after this one.
            if (!up.actionQueue.isEmpty()) return null
            s = up
        }
    }

    /** Called when an [action.Idle] command has run: the actor rests as it is. */
    open fun onIdle() {
    }

    /** Called as the script starts, to set its own timers. */
    open fun resetTimer() {
    }

    /** Called each tick with the milliseconds passed. */
    open fun updateTimer(dt: Long) {
    }

    /** The animations the script plays. */
    open fun collectAnimationNames(): Set<String> {
        return emptySet()
    }

    /** Whether the actor may walk from one node of the navigation graph to the other. */
    open fun isPathAllowed(from: PathGraph.Node, to: PathGraph.Node): Boolean {
        return true
    }

    /**
     * dist is compared squared in updateApproaches, so a negative value acts like its absolute
     * value.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineLandscapeActor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    )

    /** Gives the script its actor before it runs. */
    fun attach(actor: Actor) {
        /**
         * Goes through the actor setter, so nav is assigned here as well.
         */
        this.actor = actor
    }

    /** Called once the actor is loaded, before the script runs. */
    open fun prepare() {
    }

    companion object
}
