package actorscript

import action.Action
import action.Done
import rs.core.log
import rs.lib.mp.gl.actor.Actor
import action.LeaveAction
import geom.Vec2
import grandpa.GrandpaActor
import grandpastate.GrandpaState
import village.arena.Bench
import yo.lib.mp.gl.landscape.context.Weather
import actions.Delay
import spine.actor.SpineLandscapeActor
import village.action.MoveOffset
import village.action.Stand
import village.arena.AnimTask
import village.arena.ScriptSpineActor
import village.arena.SpineScene
import village.arena.Village
import kotlin.reflect.KClass
import scene.SceneElement
import script.Behavior
import script.SpotBehavior
import actions.RunScript
import events.EventBus
import layer.Layer
import navigation.Navigation
import village.arena.ActionQueue
import village.arena.MotionParams
import village.arena.SpineWrapper
import village.arena.WorldSettings
import villager.HouseScript
import villager.HumanActor
import yo.lib.mp.gl.landscape.core.ThreadController
import kotlin.random.Random

/**
 * The base of grandpa's scripts: what they reach through their actor (its display, the village, its
 * layered animations), and the hooks they override.
 */
abstract class ActorHelper(id: String) : ScriptSpineActor(id), SceneElement {
    /** Turns the actor to [direction] (1 left, 2 right). */
    class Turn(private val direction: Int) : Action() {
        override fun onStart() {
            script.actorDirection = direction
            finish()
        }
    }

    /** What the script does now, by the class of its running action. */
    class Step(val stepClass: KClass<*>)

    private val player by lazy { AnimationPlayer(this) }
    private var startDelay = 0
    private val reserved = HashSet<Any>()
    private val props = ArrayList<SpineLandscapeActor>()

    val currentStep: Step
        get() = Step(actionQueue.current()::class)

    fun getDisplay(): SpineLandscapeActor = spineActor

    fun getSpine(): AnimationPlayer = player

    // The members in the forms that the scenes written on states call them.
    fun getView(): SpineLandscapeActor = spineActor

    fun getTrackAnimations(): AnimationPlayer = player

    @JvmName("motionParamsOf")
    fun getMotionParams(): MotionParams = motionParams

    @JvmName("actionQueueOf")
    fun getActionQueue(): ActionQueue = actionQueue

    @JvmName("spineWrapperOf")
    fun getSpineWrapper(): SpineWrapper = spineWrapper

    @JvmName("layerOf")
    fun getLayer(): Layer = layer

    fun getNavigation(): Navigation = nav

    fun getIdProvider(): Random = random

    @JvmName("setActorDirectionTo")
    fun setActorDirection(direction: Int) {
        actorDirection = direction
    }

    fun getDirection2(): Int = actorDirection

    /** What dresses grandpa in a skin. */
    fun getSkinController(): GrandpaActor = grandpaActor

    fun getWorldSettings(): WorldSettings = village.worldSettings

    /** Grandpa on the stage: busy while a scene started for him runs or he holds a prop. */
    fun getStage(): HumanActor = grandpaActor

    /** What the door's timelines follow: this script's animation. */
    fun getTimelineTarget(): ScriptSpineActor = this

    private val timeline by lazy { SceneTimeline() }

    @JvmName("sceneTimeline")
    fun getAnimationTimeline(): SceneTimeline = timeline

    fun getAnimationsTimelineX(): SceneTimeline = timeline

    /**
     * The scene's timeline: its listeners hear the village's events of their type (the landscape's
     * "rain") while [canFinish] lets the weather end the scene; work posted to it runs on the
     * landscape's thread.
     */
    inner class SceneTimeline {
        private val heard = HashMap<EventBus.Listener<EventBus.Event>, Pair<String, (EventBus.Event) -> Unit>>()

        fun addListener(type: String, listener: EventBus.Listener<EventBus.Event>) {
            val gated: (EventBus.Event) -> Unit = { if (canFinish()) listener.onEvent(it) }
            heard[listener] = Pair(type, gated)
            eventBus().subscribe(type, gated)
        }

        fun removeListener(listener: EventBus.Listener<EventBus.Event>) {
            val (type, gated) = heard.remove(listener) ?: return
            eventBus().unsubscribe(type, gated)
        }

        fun getThreadQueue(): ThreadController = landscape.threadController
    }

    /** Whether the weather may end the scene now (its rain is heard); without an override, always. */
    open fun canFinish(): Boolean = true

    /** The way grandpa comes out of his house into the scene: his animation and the door's. */
    open fun getExitTransition(direction: Int): Pair<String, String> = grandpaActor.getExitAnimations(direction)

    /** Grandpa comes out of his house into the scene, with [getExitTransition]. */
    fun enterScene() {
        runScript(HouseScript(false, exit = getExitTransition(actorDirection)))
    }

    /** Queues grandpa's way in through his door, gone in as [behavior] says. */
    fun enqueueCommand(behavior: HouseScript.Behavior) {
        runScript(HouseScript(true, behavior))
    }

    /** The command that takes grandpa, at his door, into his house. */
    val exitAction: Action
        get() = RunScript(HouseScript(true))

    /** The walk clip for a walk at [dir] degrees off the way he faces ([isFront]: forward). */
    open fun getAnimationName(dir: Float, isFront: Boolean): String = super.getTurnAnimation(dir, isFront)

    override fun getTurnAnimation(angle: Float, forward: Boolean): String = getAnimationName(angle, forward)

    /** The mix from [cur] to [next], in seconds. */
    open fun getMixDuration(cur: String, next: String): Float = super.getTransitionDelay(cur, next)

    override fun getTransitionDelay(cur: String, next: String): Float = getMixDuration(cur, next)

    /** Called as the scene starts: its entrance, before its [buildSequence]. */
    protected open fun onStart() {
    }

    /** Queues the scene's states. */
    protected open fun buildSequence() {
    }

    /** Called as the scene starts, to make its props. */
    protected open fun onInit() {
    }

    /** Called as the scene ends, to let go of its props and listeners. */
    protected open fun onDispose() {
    }

    /** Waits [ms] milliseconds before the script's first command. */
    fun setStartDelay(ms: Int) {
        startDelay = ms
    }

    /** Plays [animation] at [speed] on the skeleton attached as [attachment]. */
    fun playAttachment(attachment: String, animation: String, speed: Float) {
        val obj = spineActor.attachments[attachment]?.obj ?: return
        obj.setAnimation(0, animation, true).timeScale = speed
    }

    /** Whether the actor's base animation [baseAnim] suits this script. */
    open fun acceptsBaseAnim(baseAnim: String): Boolean = true

    /** The turn animation from [walkAnim]; [body]: the whole body turns. */
    open fun getRotationAnimation(walkAnim: String, body: Boolean): String = "rotation/0"

    open fun getHeadTimeScale(headAnim: String): Float = 1f

    /** Shows the actor and sets it walking. */
    fun setupActor() {
        spineActor.setVisible(true)
        startWalking()
    }

    /** The command that ends the script. */
    fun createFinishCommand(): Action = Done()

    /** Gives the actor back the colors of its place in the landscape. */
    fun restoreColors() {
        spineActor.updateColorTransform()
    }

    protected open fun onPrepareScript() {
    }

    /** The scene's conditions (weather, season): whether it may start. */
    open val isAvailable: Boolean
        get() = true

    /** Whether the place lets the scene start there (its weather). */
    open val canSpawn: Boolean
        get() = true

    /** Whether the scene's conditions let it start: [isAvailable] and [canSpawn] unless it has its own. */
    open fun canStart(): Boolean = isAvailable && canSpawn

    /** Grandpa's actor. */
    val grandpaActor: GrandpaActor
        get() = spineActor as GrandpaActor

    /** Grandpa's condition. */
    val condition: GrandpaState
        get() = grandpaActor.grandpaState

    /** The walk animation to play instead of [walkAnim]; null: none. */
    open fun resolveWalkAnim(walkAnim: String, pseudo3d: Boolean): String? = null

    /** Queues the scene's actions; without an override, those of [buildActions]. */
    protected open fun queueActions() {
        buildActions()
    }

    /** The season of the landscape. */
    val season: String
        get() = landscapeView.context.seasonInfo.seasonId

    /** The village world. */
    val game: Village
        get() = village

    /** The stage the scene has reached. */
    var sceneStage = 0
        private set

    fun switchTo(stage: Int) {
        sceneStage = stage
    }

    /** The weather of the landscape. */
    val weather: Weather
        get() = landscapeView.context.weather

    /** The village's cat, if it is there. */
    val cat: ActorPresence
        get() = ActorPresence(village.container().children.firstOrNull { it.name == "cat" } as? Actor)

    /** Whether an actor of the village is there and busy with a script; what it is told to do. */
    class ActorPresence(private val actor: Actor?) {
        fun isBusy(): Boolean = actor?.script?.isRunning == true

        /** Asks the actor to take up [activity]; one busy with another may refuse. */
        fun setActivity(activity: String) {
            (actor as? SpineLandscapeActor)?.tryActivity(activity)
        }

        /** Gives the actor the prop [name] on its [track] and [layer], at [offset]. */
        fun attach(track: Int, layer: Int, name: String, listener: ((String) -> Unit)?, start: Float, mix: Float, offset: Vec2) {
            log("${actor?.name}: prop $name")
            listener?.invoke(name)
        }
    }

    /** Walks to the scene at node [node]. */
    fun walkToScene(node: Int) {
        setupActor()
        enqueueCommand(MoveOffset(node, MoveOffset.Mode.MOVE))
    }

    /** Whether the script takes the request to play [baseAnim] itself. */
    open fun handleEvent(baseAnim: String): Boolean = false

    /** Called as the script's state changes to [action]. */
    protected open fun onStateChanged(v: Action) {
    }

    override fun setState(action: Action) {
        super.setState(action)
        onStateChanged(action)
    }

    /** Called as the scene starts and ends, to hear and stop hearing the village's events. */
    protected open fun subscribe() {
    }

    protected open fun unsubscribe() {
    }

    /** Called as the scene starts, to set its place and first steps. */
    protected open fun sitDown() {
        onStart()
    }

    /** Called each tick with the milliseconds passed. */
    protected open fun onTick(deltaMs: Long) {
    }

    /** The walk animation to play instead of [walkAnim] ([reduced]: a shortened walk). */
    open fun getWalkAnimation(walkAnim: String, reduced: Boolean): String? = walkAnim

    /** Walks to node [node] plus [offset]. */
    fun moveTo(node: Int, offset: Vec2) {
        enqueueCommand(MoveOffset(node, offset))
    }

    /** Whether grandpa's hands are free for a prop. */
    fun hasFreeSlot(): Boolean = !condition.hasAttachment()

    /** The actor's size and facing as a sign along x (-1 left, 1 right). */
    class DirectionState(val scale: Float, val direction: Int)

    fun getDirectionState(): DirectionState =
        DirectionState(spineActor.scale, if (actorDirection == 1) -1 else 1)

    /** Called as the scene starts, after [buildActions], to make what it has not found. */
    protected open fun onCreated() {
    }

    /** Queues the scene's actions; without an override, those of [createActions]. */
    protected open fun buildActions() {
        createActions()
    }

    protected open fun createActions() {
        buildSequence()
    }

    /** How the scene is played; a spot behaviour's node is its spot, as [character]'s is. */
    open val state: Behavior?
        get() = null

    /** The walk back to the spot of the scene's behaviour, from where the way home starts. */
    fun createReturnAction(): Action = MoveOffset((state as? SpotBehavior)?.x?.takeIf { it >= 0 } ?: 2, MoveOffset.Mode.MOVE)

    /** The spot of the scene: grandpa walks there before [onEnter]; null: where he stands. */
    open val character: SpineScene?
        get() = null

    /** Sets grandpa's looks for the scene. */
    protected open fun setupView() {
    }

    /** The scene starts, grandpa at its spot. */
    protected open fun onEnter() {
    }

    /**
     * Called when the queue has run empty, to queue what comes next. Without an override, or once
     * the scene's end animation has played, the script finishes.
     */
    protected open fun chooseAnimation() {
        onRunFinished()
    }

    /** The animation that replaces [walkAnim] in a turn ([flip]); null: none. */
    open fun getOverrideAnim(walkAnim: String, flip: Boolean): String? = null

    /** The command that takes grandpa out of the scene, to the door. */
    fun homeAction(): Action = LeaveAction()

    /** What the scene holds for itself (a seat), let go when it ends. */
    fun reservedObjects(): MutableSet<Any> = reserved

    /** The place of the scene: the bench. */
    fun location(): Bench = village.bench

    /** grandpa's seat on the bench. */
    fun slot(): Int = 0

    /** Whether the actor stands at navigation node [node]. */
    fun isAtPoint(node: Int): Boolean {
        val d = nav.node(node).position().minus(worldPosition)
        return d.data()[0] * d.data()[0] + d.data()[1] * d.data()[1] < 1f
    }

    /** Puts the actor at node [node] plus [offset], stopped. */
    fun placeAt(node: Int, offset: Vec2) {
        placeActorAtWorldPos(nav.node(node).position().add(offset))
    }

    /**
     * Loads the prop [name], posed at [animation] and hidden; [onLoaded] when it is ready. The prop
     * goes on stage, in the village, once it is shown.
     */
    fun createSpineActor(name: String, animation: String, scale: Float, onLoaded: (SpineLandscapeActor) -> Unit = {}): SpineLandscapeActor {
        val prop = SpineLandscapeActor(landscapeView)
        prop.name = name
        prop.assetName = name
        prop.scale = scale
        prop.worldX = actor.worldX
        prop.worldZ = actor.worldZ
        props.add(prop)
        prop.loadAsync {
            it.spine.isPlaying = true
            it.setAnimationFrame(animation)
            onLoaded(it)
        }
        return prop
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        if (isRunning) {
            onTick(delta)
            motionParams.move(spineActor, delta / 1000f)
        }
        for (prop in props) {
            if (prop.isVisible && prop.parent == null && !prop.isDisposed) village.container().addChild(prop)
        }
    }

    /** Called as the scene starts, to load its props. */
    protected open fun onLoad() {
        onInit()
    }

    /** Called as the scene ends, to undo what it did to the world. */
    protected open fun resetState() {
    }

    /** Called as the scene ends. */
    protected open fun onExit() {
    }

    /** Called each tick of the scene's own actions, with the milliseconds passed. */
    protected open fun updateCupAlpha(time: Long) {
    }

    /** The scene's own actions call this each tick with the seconds passed. */
    fun tick(dt: Float) {
        updateCupAlpha((dt * 1000f).toLong())
    }

    override fun onEnterHook() {
        val last = spineActor.trackAnimations[0]
        if (last.endsWith("/end") || last.endsWith("/finish")) onRunFinished() else chooseAnimation()
    }

    override fun doStart() {
        super.doStart()
        onLoad()
        setupView()
        val spot = character as? AnimTask ?: (state as? SpotBehavior)?.let { AnimTask().apply { setPointId(it.x) } }
        if (spot != null && spot.pointId() >= 0) {
            setupActor()
            enqueueCommand(MoveOffset(spot.pointId(), spot.offset()))
            enqueueCommand(Stand())
            if (spot.facing() != 0) addCallback { actorDirection = spot.facing() }
        }
        subscribe()
        sitDown()
        queueActions()
        onCreated()
        addCallback { onEnter() }
    }

    override fun prepare() {
        onPrepareScript()
    }

    /** Called as the script finishes, to let go of what it holds. */
    protected open fun doDispose() {
        onDispose()
    }

    override fun doInit() {
        super.doInit()
        if (startDelay > 0) enqueueCommand(Delay(startDelay.toLong()))
    }

    override fun doFinish() {
        super.doFinish()
        onExit()
        unsubscribe()
        resetState()
        reserved.clear()
        doDispose()
    }
}
