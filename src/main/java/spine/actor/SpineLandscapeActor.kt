/*
 * Drives a landscape actor whose body is a Spine skeleton: it loads that skeleton in the
 * background, spawns and hides the actor, tracks a two-stage activity state, and attaches other
 * actors' skeletons to its slots. Loading goes through startSkeletonLoad, which shares one task
 * per actor and copies the loaded skeleton on the landscape thread. loadAsync then runs its
 * first-load setup once, before any caller's callback. Activity moves from goingActivity to
 * activity to finished, and each change fires onChanged unless it happens inside withBatching.
 * tick turns an expired idle timer into onIdleTimer when the actor has no activity, script or
 * pending release.
 */
package spine.actor

import color.ColorMath
import util.Debug
import util.DirectionHelper
import geom.Vec2
import naming.NameHash
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.ActorTrace
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import timing.Timer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.random.nextLong

/**
 * Subclasses add behaviour through the open hooks: doLoaded, doSpawn, onShown, onIdleTimer and
 * canHandleRequest. This class keeps the loading, attachment and activity bookkeeping.
 */
open class SpineLandscapeActor(
    landscapeView: LandscapeView,
    spineObject: SpineObject
) : LandscapeActor(landscapeView, spineObject) {

    companion object

    /**
     * Holds the parameters of one skeleton attached to a slot, keyed in attachments by the
     * attached actor's name. obj stays null until that actor's skeleton passes canAttach and is
     * actually attached.
     */
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    enum class DirectionMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    val spine: SpineObject = spineObject
    val onReady = Signal<SpineLandscapeActor>()
    val onChanged = Signal<SpineLandscapeActor>()
    var assetName: String = ""
    var atlasPath: String = ""
    private var skinNames: Array<String> = arrayOf()
    /**
     * Only the value 1 flips the skeleton horizontally, and any other value unflips it. Setting
     * the current value again skips setFlipX.
     */
    var facing: Int = 2
        set(value) {
            if (field == value) {
                return
            }
            field = value
            setFlipX(value == 1)
        }
    private var colorTransformEnabled: Boolean = true
    val attachments: HashMap<String, Attachment> = HashMap()
    var walkScale: Float = 1.0f
    var baseActivity: String = "walk"
    var walkSpeed: Float = 100f
    var runSpeed: Float = 200f
    var rotateSpeed: Float = 50f
    var distanceThreshold: Float = 35f
    var stepDistance: Float = 20f
    var slowDistance: Float = 20f
    var directionMode: DirectionMode = DirectionMode.BY_DIRECTION
    /**
     * There are five tracks. setAnimationFrame, getActivityPhase and getCurrentTrackEntry use only
     * track 0, while clearAllTracks resets all five.
     */
    val trackEntries: Array<SpineTrackEntry?> = arrayOfNulls(5)
    val trackAnimations: Array<String> = Array(5) { "" }
    /**
     * Maps an animation name to an inclusive frame window that getActivityPhase reads. It is empty
     * here, so the phase is 0 unless a subclass overrides it.
     */
    open val animationSettings: Map<String, Pair<Int, Int>> = emptyMap()
    /**
     * Idle delays in milliseconds; createIdleTimer draws a random value from one of these ranges,
     * and both ends are included.
     */
    private var idleInterval = LongRange(20000L, 30000L)
    private var altIdleInterval = LongRange(20000L, 30000L)
    private var speedFunction: ((String, Float) -> Float)? = null
    /**
     * This is the nesting depth of withBatching, and notifyChanged stays silent while it is above
     * zero.
     */
    private var batchDepth: Int = 0
    private var lightingEnabled: Boolean = false
    /**
     * Reaching the activity the actor was going to clears goingActivity first, inside a batch so
     * that clearing fires no event of its own. Replacing one non-null activity with another
     * throws, so the old value must be reset to null first.
     */
    var activity: String? = null
        set(value) {
            if (goingActivity == value) {
                withBatching { goingActivity = null }
            }
            if (field == value) {
                return
            }
            log("activity=$value for $name")
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected activity overwrite, field=$field, value=$value for $name")
            }
            field = value
            notifyChanged()
        }
    /**
     * Follows the same overwrite rule as activity: moving from one non-null target straight to
     * another throws.
     */
    var goingActivity: String? = null
        set(value) {
            if (field == value) {
                return
            }
            log("goingActivity=$value for $name")
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected goingActivity overwrite, field=$field, value=$value for $name")
            }
            field = value
            notifyChanged()
        }
    private var activityFinished: Boolean = false

    /** The pair scene the actor's activity plays in, while it plays. */
    var interaction: app.telletra.PairScript? = null
    private var shown: Boolean = false
    private var paused: Boolean = false
    private var resetOnExit: Boolean = false
    /**
     * This offset is added to both ends of an animation's frame window in getActivityPhase.
     */
    open val trackIndex: Int = 0
    private var pendingTimer: Timer.IdleTimer? = null
    private var releasePending: Boolean = false
    private var releaseCallback: (() -> Unit)? = null
    var directionIndex: Int = 0
        protected set
    private var loggingEnabled: Boolean = false
    private var loaded: Boolean = false
    private var idleAnimation: String? = null
    private var loadTask: Task? = null
    var pivotObject: ActorTrace? = null
    private var highlighted: Boolean = false
    private var parentActor: SpineLandscapeActor? = null
    var playbackSpeed: Float = 0f
    private var turnAnimationFlag = false
    private var has45AnimationFlag = false

    init {
        isInteractive = true
        toDisposeOnExit = false
    }

    /**
     * Creates an empty skeleton on the view's renderer and texture manager. applyLoadedSkeleton
     * later copies the loaded data into this same object.
     */
    constructor(landscapeView: LandscapeView) : this(
        landscapeView,
        SpineObject(landscapeView.renderer, landscapeView.landscape.textureManager)
    )

    /**
     * Shows a still pose. It sets the animation on track 0 without looping, applies it once with a
     * zero delta, stops the entry and then moves its time to the frame.
     */
    fun setAnimationFrame(name: String, frame: Int = 0) {
        val trackEntry = spine.setAnimation(0, name, false)
        trackAnimations[0] = name
        trackEntries[0] = trackEntry
        spine.update(0.0f)
        trackEntry.stop()
        if (frame != 0) {
            // Frames are counted at 30 per second
            trackEntry.trackTime = frame / FRAMES_PER_SECOND
        }
    }

    open fun getEndActivity(): String = baseActivity + "/end"

    protected open fun onLoadComplete() {
        doLoaded()
    }

    protected open fun doLoaded() {}

    protected open fun onShown() {}

    protected open fun doSpawn() {}

    protected open fun onIdleTimer(seconds: Float) {}

    protected open fun setLandscapeInfo(landscapeInfo: LandscapeInfo) {}

    fun attachActor(actor: SpineLandscapeActor, x: Float = 0.0f, y: Float = 0.0f) {
        attachActor(actor, "container", "container", x, y)
    }

    /**
     * The attached skeleton's scale is the ratio of the two actors' screen scales, multiplied by
     * the signs of both actors' facing and direction. A screenScale of 0.5 on the child and 1.0 on
     * this actor gives a magnitude of 0.5. When canAttach fails, the record is kept with a null
     * obj, and attachPendingAttachments can complete it later.
     */
    fun attachActor(actor: SpineLandscapeActor, slotName: String, boneName: String, x: Float = 0.0f, y: Float = 0.0f) {
        val scale = actor.screenScale / screenScale
        attachSkeletonActor(
            slotName, boneName, 0.0f,
            DirectionHelper.sign(facing) * DirectionHelper.sign(direction) * DirectionHelper.sign(actor.facing) * DirectionHelper.sign(actor.direction) * scale,
            0.0f, 0.0f, 0.0f, x, y, 0.0f, true, actor
        )
        actor.isVisible = false
        actor.parentActor = this
    }

    fun setSpeedFunction(value: ((String, Float) -> Float)?) {
        speedFunction = value
    }

    /** The walk speed in the engine's per-frame form: world units a frame at [FRAMES_PER_SECOND]. */
    @JvmName("walkSpeedPerFrame")
    fun getWalkSpeed(): Float = walkSpeed / FRAMES_PER_SECOND

    /** The run speed in the engine's per-frame form, as [getWalkSpeed]. */
    @JvmName("runSpeedPerFrame")
    fun getRunSpeed(): Float = runSpeed / FRAMES_PER_SECOND

    /**
     * This is the inverse of getRunSpeed: 2 per frame stores 60 per second.
     */
    @JvmName("setRunSpeedPerFrame")
    fun setRunSpeed(perFrame: Float) {
        runSpeed = perFrame * FRAMES_PER_SECOND
    }

    @JvmName("walkScaleOf")
    fun getWalkScale(): Float = walkScale

    /** The animation last set on each track. */
    @JvmName("animationNamesOf")
    fun getAnimationNames(): Array<String> = trackAnimations

    @JvmName("trackEntriesOf")
    fun getTrackEntries(): Array<SpineTrackEntry?> = trackEntries

    @JvmName("spineOf")
    fun getSpine(): SpineObject = spine

    protected open fun canHandleRequest(request: String): Boolean = false

    fun hasParentActor(): Boolean = parentActor != null

    fun hasAttachment(actor: SpineLandscapeActor): Boolean = attachments[actor.name] != null

    fun hasActivity(): Boolean = activity != null || goingActivity != null

    fun isPaused(): Boolean = paused

    fun detachFromParent() {
        parentActor?.detachActor(this)
    }

    /**
     * Throws when the actor has no parent actor, or when no attachment is registered here under
     * its name. Afterwards the child is visible again as a standalone actor.
     */
    fun detachActor(actor: SpineLandscapeActor) {
        checkNotNull(actor.parentActor)
        val actorName = actor.name as String
        removeSkeletonFromSlot(actorName)
        actor.isVisible = true
        actor.parentActor = null
    }

    fun setShown(value: Boolean) {
        if (shown == value) {
            return
        }
        shown = value
        if (!shown) {
            log("hidden")
        }
        return
    }

    /**
     * Clears all three parts of the activity state in one batch, then fires a single onChanged.
     * When there is nothing to clear, it returns without firing an event.
     */
    fun resetActivity() {
        if (activity == null && goingActivity == null && !activityFinished) {
            return
        }
        log("resetActivity() for $name")
        withBatching {
            activity = null
            goingActivity = null
            setActivityFinished(false)
        }
        notifyChanged()
    }

    /**
     * hide also pauses the actor and resets its activity state after the script is cancelled.
     */
    fun stopScript() {
        script?.cancel()
        hide()
    }

    /**
     * Picks a speed for an animation name at a progress fraction. The order of the checks matters;
     * for example, walk/turn must give 0 before the walk prefix would give walkSpeed.
     */
    protected open fun computeSpeed(name: String, progress: Float): Float {
        val speedFunction = speedFunction
        // A speed function's result wins unless it is NaN, in which case the built-in rules apply.
        if (speedFunction != null) {
            val value = speedFunction.invoke(name, progress)
            if (!value.isNaN()) {
                return value
            }
        }
        if (name.endsWith("/turn")) {
            return 0.0f
        }
        if (listOf(baseActivity + "/end", baseActivity + "/finish", baseActivity + "/stop", "rotation/0").contains(name)) {
            return 0.0f
        }
        // Walk names and the locomotion name move at walkSpeed scaled by walkScale; for example,
        // 100 with a walkScale of 0.5 gives 50.
        if (name.startsWith("walk") || name == getLocomotionName()) {
            return walkSpeed * walkScale
        }
        if (name.startsWith("run")) {
            return runSpeed
        }
        // Any other name except the two 45-degree rotations gives 0.
        if (!listOf("rotation/45", "rotation/from_45").contains(name)) {
            return 0.0f
        }
        // This is a V-shaped ramp. Progress 0 or 1 gives 1, 0.5 gives 0, and 0.25 gives |0.25 -
        // 0.5| * 2 = 0.5.
        return abs(progress - 0.5f) * 2.0f
    }

    /**
     * spawn undoes visibility, shown and paused, but the activity state cleared here stays
     * cleared.
     */
    open fun hide() {
        isVisible = false
        setShown(false)
        paused = true
        pseudoZ = Float.NaN
        resetActivity()
    }

    /**
     * Marks activityId as the target only when it isn't already the current activity.
     * resetActivity is passed to runScript as the callback.
     */
    fun runActivityScript(activityId: String, script: Script) {
        if (activity != activityId) {
            goingActivity = activityId
        }
        runScript(script) { resetActivity() }
    }

    /**
     * With an idle animation, it measures bounds by posing track 0 with that animation, then
     * clears the track and returns to the setup pose, so no animation is left behind. Without one,
     * it asks the skeleton for bounds with argument 1.
     */
    open fun getBoundsForAnimation(): Rectangle {
        idleAnimation?.let { animationName ->
            spine.state.setAnimation(0, animationName, true)
            spine.update(0.0f)
            val bounds = spine.getBounds(0)
            spine.state.clearTrack(0)
            spine.state.setEmptyAnimations(0.0f)
            spine.skeleton.setToSetupPose()
            return bounds
        }
        return spine.getBounds(1)
    }

    /**
     * Runs the script only after the skeleton has loaded, and skips it if the actor was disposed
     * while loading.
     */
    fun runScriptLoaded(s: Script, callback: ((Script) -> Unit)? = null) {
        loadAsync {
            if (isDisposed) {
                return@loadAsync
            }
            runScript(s, callback)
        }
    }

    // 1 when the current frame lies outside the configured frame window of the animation, else 2
    open fun getActivityPhase(): Int {
        val animationName = trackAnimations[0]
        // Animations without a frame window give phase 0.
        val trackPair = animationSettings[animationName] ?: return 0
        val trackEntry = getCurrentTrackEntry()
        val trackDuration = trackEntry.trackDuration
        // The time wraps over the duration before it is turned into frames. A 1-second entry at
        // trackTime 2.4 gives (2.4 % 1) * 30 = frame 12.
        val frameIndex = (trackEntry.trackTime % trackDuration * FRAMES_PER_SECOND).toInt()
        // Counts both ends, so a 1-second animation has floor(30) + 1 = 31 frames, and offset
        // windows wrap modulo that count.
        val frameCount = floor(trackDuration * FRAMES_PER_SECOND).roundToInt() + 1
        val startFrame = (trackPair.first + trackIndex) % frameCount
        val endFrame = (trackPair.second + trackIndex) % frameCount
        // A window such as (10, 20) keeps frame 12 inside, giving 2. A wrapped window such as (25,
        // 5) counts frames 5 through 25 as outside, so frame 12 gives 1 and frame 28 gives 2.
        val outside = if (startFrame < endFrame) {
            startFrame > frameIndex || frameIndex > endFrame
        } else {
            endFrame <= frameIndex && frameIndex <= startFrame
        }
        return if (outside) 1 else 2
    }

    /**
     * Registers an attachment by actor name with no skeleton yet, replacing any earlier one under
     * that name. It then tries every pending attachment against the parent's children.
     */
    fun addAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actorName: String) {
        attachments.put(actorName, Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null))
        attachPendingAttachments()
    }

    /**
     * Attaches right away only when canAttach passes. Otherwise the record keeps obj null for
     * attachPendingAttachments.
     */
    fun attachSkeletonActor(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actor: SpineLandscapeActor) {
        val actorName = actor.name as String
        val skeletonObject: SpineObject?
        if (canAttach(actor)) {
            skeletonObject = actor.spine
            spine.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, skeletonObject)
        } else {
            skeletonObject = null
        }
        attachments.put(actorName, Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, skeletonObject))
    }

    /**
     * Throws if no attachment is registered under the name. The slot is emptied on the skeleton
     * whether or not obj was ever set.
     */
    fun removeSkeletonFromSlot(actorName: String) {
        val attachment = checkNotNull(attachments.remove(actorName))
        spine.removeSkeletonFromSlot(attachment.slot)
    }

    /**
     * The hit rectangle uses only content.scale, while xLeft, width and height also include the
     * actor's own scale. Bounds 100 wide, with a content scale of 0.5 and an actor scale of 2,
     * give a width of 100 and a hit rect 50 wide.
     */
    fun updateBounds() {
        val bounds = getBoundsForAnimation()
        val scale = content.scale
        this.xLeft = bounds.x * scale * this.scale
        width = bounds.width * scale * this.scale
        height = bounds.height * scale * this.scale
        hitRect = Rectangle(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale)
    }

    /**
     * Resets the skeleton's tracks and the trackAnimations and trackEntries mirrors together, so
     * they agree. getCurrentTrackEntry throws until track 0 is set again.
     */
    fun clearAllTracks() {
        spine.state.clearTracks()
        spine.state.setEmptyAnimations(0.0f)
        spine.skeleton.setToSetupPose()
        trackAnimations.fill("")
        trackEntries.fill(null)
        if (Debug.enabled && loggingEnabled) {
            log("===  $name: clear all tracks")
        }
    }

    fun getBonePosition(name: String): Vec2 = spine.getBonePosition(name).times(this.scale)

    /** Where the slot [slot] sits on the skeleton, scaled like a bone position. */
    fun getSlotPosition(slot: String): Vec2 = getBonePosition(slot)

    /**
     * The world position is the bone offset, mirrored on x by direction, plus the actor's world
     * position.
     */
    fun getWorldBonePosition(name: String): Vec2 = getBonePositionFlipped(name).add(worldPositionXY)

    /**
     * Changes the Vec2 returned by getBonePosition in place, multiplying its first component by
     * the direction sign.
     */
    fun getBonePositionFlipped(name: String): Vec2 {
        val position = getBonePosition(name)
        position.data()[0] = position.data()[0] * DirectionHelper.sign(direction)
        return position
    }

    open fun getAnimationDuration(animName: String): Float {
        return 0.0f
    }

    /**
     * Colour is refreshed only when the actor becomes visible while on a stage, so hidden actors
     * skip that work.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (super.isVisible != value) {
                super.isVisible = value
                if (value && stage != null) {
                    updateColorTransform()
                }
            }
        }

    open fun onTrackEvent(trackIndex: Int, data: TrackConfig, trackEntry: SpineTrackEntry) {
    }

    /**
     * Events inside are dropped, not deferred. resetActivity and enterGoingActivity fire one
     * onChanged themselves afterwards.
     */
    private fun withBatching(action: () -> Unit) {
        batchDepth++
        action()
        batchDepth--
    }

    /** The actor's name; every actor of the village has one. */
    fun requireName(): String = checkNotNull(name) { "actor without a name" }

    /** The world x just past the edge of the view on the side [direction] faces (1 left, 2 right). */
    fun getOffViewportWorldX(direction: Int): Float {
        // Takes half the landscape width plus a 200-unit margin. A width of 1000 gives -700 for
        // direction 1 and 700 for any other value.
        val half = landscapeView.landscape().info.width / 2f + 200f
        return if (direction == 1) -half else half
    }

    /** The actor has reached what it went to: the activity it was going to becomes its own. */
    fun completeAction() {
        if (goingActivity != null) enterGoingActivity()
    }

    /**
     * Does nothing without an activity or target. A second finish before resetActivity throws in
     * setActivityFinished.
     */
    fun finishActivity() {
        if (activity == null && goingActivity == null) {
            return
        }
        setActivityFinished(true)
    }

    /**
     * Promotes goingActivity to activity, which requires a live actor and a pending target. If
     * activity already equals the target, it returns and leaves goingActivity set.
     */
    fun enterGoingActivity() {
        if (isDisposed) {
            throw IllegalStateException("Check failed.")
        }
        val activityName = goingActivity
        if (activityName == null) {
            val message = "goingActivity is null on enter for $name"
            throw IllegalStateException(message)
        }
        if (activity == activityName) {
            return
        }
        log("enterGoingActivity() value=$goingActivity for $name")
        // The activity setter throws if a different activity is still set. Setting activity clears
        // goingActivity through that setter, and the batch lets a single onChanged report both
        // changes.
        withBatching {
            activity = goingActivity
            goingActivity = null
        }
        notifyChanged()
    }

    /**
     * Runs onLoaded at once and returns null when the skeleton is already loaded; otherwise it
     * starts or joins the shared load. The first completion does the one-time setup: landscape
     * info, ticker, staying hidden until spawn, onLoadComplete and onReady. Nothing runs if the
     * actor has been disposed by then.
     */
    fun loadAsync(onLoaded: ((SpineLandscapeActor) -> Unit)? = null): Task? {
        if (spine.isLoaded) {
            onLoaded?.invoke(this)
            return null
        }
        return startSkeletonLoad {
            if (!isDisposed) {
                if (!loaded) {
                    setLandscapeInfo(landscape.info)
                    ticker = landscape.renderer.ticker
                    isVisible = false
                    loaded = true
                    onLoadComplete()
                    onReady.dispatch(this)
                }
                onLoaded?.invoke(this)
            }
        }
    }

    fun tryActivity(activityId: String): Boolean {
        val handled = canHandleRequest(activityId)
        if (!handled || isActivityActive(activityId)) {
            return handled
        }
        throw IllegalStateException("Check failed.")
    }

    /**
     * An activity counts as active when it is the current or target activity and hasn't been
     * finished.
     */
    fun isActivityActive(activityId: String): Boolean = (activity == activityId || goingActivity == activityId) && !activityFinished

    open fun updateColorTransform() {
        if (!colorTransformEnabled) {
            return
        }
        // Converts world depth into meters for the context. A worldZ of 300 at 100 pixels per
        // meter gives 3.
        val distance = worldZ / landscapeView.camera.pixelsPerMeter
        val colorTransform = content.requestColorTransform()
        // With lighting on, the transform is set to a fixed colour and multiplied by the light
        // transform for that distance. Otherwise the context fills it directly.
        if (lightingEnabled) {
            val lightColor = ColorMath.create()
            context.fillColorTransform(lightColor, distance, "light")
            ColorMath.setColor(colorTransform, 16777215)
            ColorMath.multiply(colorTransform, lightColor, colorTransform)
        } else {
            landscapeView.context.fillColorTransform(colorTransform, distance)
        }
        content.applyColorTransform()
    }

    fun isLoaded(): Boolean = loaded

    // Attaches skeletons of sibling actors that were not ready when their attachment was registered
    fun attachPendingAttachments() {
        for ((actorName, attachment) in attachments) {
            if (attachment.obj == null) {
                // The cast throws unless the parent is a DisplayObjectContainer. Siblings are
                // matched by the hash of the registered name.
                val container = parent as DisplayObjectContainer
                val nameHash = NameHash.fromString(actorName)
                val child = container.children.firstOrNull { it.nameHash == nameHash }
                // A matching child that isn't a SpineLandscapeActor makes canAttach's check throw
                // rather than being skipped.
                if (child != null && canAttach(child)) {
                    check(child is SpineLandscapeActor)
                    val spineObject = child.spine
                    spine.attachSkeletonToSlot(attachment.slot, attachment.bone, attachment.mass, attachment.scale, attachment.angBias, attachment.sx, attachment.sy, attachment.x, attachment.y, attachment.mixDuration, attachment.discardSlot, spineObject)
                    attachment.obj = spineObject
                }
            }
        }
    }

    open fun resetDirectionIndex() {
        directionIndex = 0
    }

    fun flipDirectionIndex() {
        directionIndex = DirectionHelper.flip(directionIndex)
    }

    fun setIdleAnimation(value: String?) {
        idleAnimation = value
    }

    protected fun setIdleInterval(value: LongRange) {
        idleInterval = value
    }

    open fun getLocomotionName(): String = baseActivity

    fun setSkinNames(value: Array<String>) {
        skinNames = value
    }

    fun setColorTransformEnabled(value: Boolean) {
        colorTransformEnabled = value
    }

    /**
     * Recomputes colour at once, so the change shows without waiting for a context event.
     */
    fun setLightingEnabled(value: Boolean) {
        if (lightingEnabled == value) {
            return
        }
        lightingEnabled = value
        updateColorTransform()
    }

    fun isLoggingEnabled(): Boolean = loggingEnabled

    /**
     * Finishing twice throws. Setting the current value again returns without firing an event.
     */
    fun setActivityFinished(value: Boolean) {
        val current = activityFinished
        if (current && value) {
            throw IllegalStateException("Finishing activity for the second time for $name")
        }
        if (current == value) {
            return
        }
        activityFinished = value
        notifyChanged()
    }

    fun isShown(): Boolean = shown

    private fun notifyChanged() {
        if (batchDepth == 0) {
            onChanged.dispatch(this)
        }
    }

    /**
     * Replaces any pending timer, so only the latest schedule can fire.
     */
    fun scheduleIdle() {
        if (isDisposed) {
            return
        }
        pendingTimer = createIdleTimer()
    }

    /**
     * Context mode 4 draws from altIdleInterval and every other mode from idleInterval; with
     * 20000..30000 both ends can be drawn.
     */
    private fun createIdleTimer(): Timer.IdleTimer = Timer.IdleTimer(
        if (landscape.context.mode == 4) Random.nextLong(altIdleInterval) else Random.nextLong(idleInterval)
    )

    fun hasTurnAnimation(): Boolean = turnAnimationFlag

    fun has45Animation(): Boolean = has45AnimationFlag

    /**
     * Starts some locomotion animations halfway through to match directionIndex. For example, a
     * 2-second baseActivity/0 with directionIndex 1 starts at 1 second.
     */
    fun adjustTrackTime(animName: String, track: SpineTrackEntry) {
        if (animName == "$baseActivity/0" || animName == "$baseActivity/from_90") {
            if (directionIndex == 1) {
                track.trackTime = track.trackDuration * 0.5f
            }
        } else if (animName == "$baseActivity/from_45" && directionIndex == 2) {
            track.trackTime = track.trackDuration * 0.5f
        }
    }

    /**
     * These flags check the fixed walk/ names whatever baseActivity is, and spawn refreshes them.
     */
    fun updateAnimationFlags() {
        turnAnimationFlag = spine.state.hasAnimation("walk/turn") || spine.state.hasAnimation("walk/0_to_45")
        has45AnimationFlag = spine.state.hasAnimation("walk/45") || spine.state.hasAnimation("walk/from_45")
    }

    fun getCurrentTrackEntry(): SpineTrackEntry {
        val entry = trackEntries[0]
        if (entry == null) {
            throw IllegalStateException("Required value was null.")
        }
        return entry
    }

    /**
     * Must follow setReleaseCallback. The pending state is cleared before the callback runs, so
     * the callback may register a new one, and idle is scheduled only when no script is running.
     */
    fun releaseActivity() {
        if (!releasePending) {
            throw IllegalStateException("Check failed.")
        }
        releasePending = false
        val callback = releaseCallback
        releaseCallback = null
        callback?.invoke()
        if (script == null) {
            scheduleIdle()
        }
    }

    fun isReleasePending(): Boolean = releasePending

    /**
     * Only one release may be pending at a time. While it is pending, tick drops an expired idle
     * timer without scheduling another.
     */
    fun setReleaseCallback(releaseCallback: () -> Unit) {
        if (releasePending) {
            throw IllegalStateException("Check failed.")
        }
        this.releaseCallback = releaseCallback
        releasePending = true
    }

    /**
     * Returns computeSpeed for track 0's current animation at its progress fraction, not the
     * fraction itself. A walk animation halfway through gives walkSpeed * walkScale, and
     * rotation/45 gives 0 at that point. Without a current entry or name it returns 0.
     */
    fun getProgress(): Float {
        val trackEntry = spine.state.getCurrent(0)
        if (trackEntry != null) {
            trackEntry.animationName?.let { animationName ->
                val progress = trackEntry.trackTime / trackEntry.trackDuration
                return computeSpeed(animationName, progress)
            }
        }
        return 0.0f
    }

    /**
     * Throws for anything but a SpineLandscapeActor. A valid texture on a skeleton that isn't
     * loaded also throws.
     */
    private fun canAttach(displayObject: DisplayObject): Boolean {
        check(displayObject is SpineLandscapeActor)
        val skeleton = displayObject.spine
        val texture = skeleton.texture
        if (texture != null && texture.isValid()) {
            check(skeleton.isLoaded)
            return true
        }
        return false
    }

    /**
     * Removes onPostUpdate listeners left from an earlier spawn, clears the tracks and applies the
     * ground colour for distanceMeters before the actor becomes visible. doSpawn runs before the
     * actor is marked shown and unpaused, and onShown runs last.
     */
    fun spawn() {
        val skeleton = spine
        skeleton.isPlaying = true
        skeleton.useCulling = true
        skeleton.onPostUpdate.removeAll()
        clearAllTracks()
        val colorTransform = spine.requestColorTransform()
        landscapeView.context.fillColorTransform(colorTransform, distanceMeters, "ground")
        spine.applyColorTransform()
        vx = 0.0f
        isVisible = true
        doSpawn()
        setShown(true)
        paused = false
        updateAnimationFlags()
        updatePivotAttachment()
        onShown()
    }

    /**
     * An expired timer is used up first. With no activity, script or pending release, the skeleton
     * is loaded if needed and onIdleTimer gets the delay in seconds (25000 ms becomes 25.0), and
     * this path schedules no new timer.
     */
    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        val timer = pendingTimer
        if (timer != null && timer.isExpired()) {
            pendingTimer = null
            if (!releasePending) {
                if (activity == null && script == null) {
                    loadAsync { onIdleTimer(timer.delay / 1000.0f) }
                    return
                }
                scheduleIdle()
            }
        }
    }

    /**
     * doRemoved removes the same two handlers by passing equivalent function references.
     */
    override fun doAdded() {
        super.doAdded()
        spine.isPlaying = isPlay
        landscapeView.context.onChange.add(::onLandscapeContextChange)
        updateColorTransform()
        Debug.showActorPivots.add(::onShowActorPivotsChange)
    }

    /**
     * Cancels an in-flight load. onSkeletonLoaded ignores a cancelled task, and loadAsync's
     * callback checks isDisposed as well.
     */
    override fun doDispose() {
        super.doDispose()
        loadTask?.cancel()
        loadTask = null
    }

    override fun doPlayChange(play: Boolean) {
        if (content !is SpineObject) {
            return
        }
        spine.isPlaying = isPlay
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
        Debug.showActorPivots.remove(::onShowActorPivotsChange)
    }

    override fun exited() {
        super.exited()
        if (resetOnExit) {
            hide()
        }
    }

    /**
     * Recolours only when the delta covers everything or lighting.
     */
    private fun onLandscapeContextChange(event: DeltaEvent?) {
        val delta = event?.delta as LandscapeContextDelta
        if (!delta.all && !delta.light) {
            return
        }
        updateColorTransform()
    }

    private fun onShowActorPivotsChange(value: Boolean) {
        updatePivotAttachment()
    }

    /**
     * The pivot slot shows a red spot while pivots are being debugged or the actor is highlighted.
     * Skeletons without that slot are left alone.
     */
    private fun updatePivotAttachment() {
        if (spine.skeleton.hasSlot("pivot")) {
            spine.setAttachment("pivot", if (Debug.showActorPivots.value || highlighted) "spot_red" else "")
        }
    }

    /**
     * Reads the object from whichever task type startSkeletonLoad chose. Failure, cancellation or
     * a null object end here, so onDone never runs. The copy is posted to the landscape thread.
     */
    private fun onSkeletonLoaded(task: Task, useAssets: Boolean, target: SpineLandscapeActor, onDone: () -> Unit) {
        if (task.isCancelled || !task.isSuccess) {
            return
        }
        val loadedSpine = if (useAssets) {
            (task as SpineLoadTask).obj
        } else {
            (task as SpineDownloadForLandscapeTask).obj
        }
        if (loadedSpine == null) {
            return
        }
        target.landscape.threadController.post { target.applyLoadedSkeleton(loadedSpine, onDone) }
    }

    /**
     * Copies the data into the existing skeleton, so anything holding spine keeps the same object.
     * Bounds are measured before onDone runs.
     */
    private fun applyLoadedSkeleton(loadedSpine: SpineObject, onDone: () -> Unit) {
        spine.copyFrom(loadedSpine)
        spine.scale = 1.0001f
        spine.isPlaying = true
        updateBounds()
        onDone()
    }

    private var enterAnimation: String? = null
    private var endAnimation: String? = null
    private var animationListener: ((String) -> Unit)? = null
    private var scriptActive = false

    /** Loads the skeleton, then shows the actor and lets its script run. */
    fun runStartAction() {
        loadAsync {
            spawn()
            isPlay = true
        }
    }

    /** Whether a script finishes when one of its sub-scripts does. */
    open fun autoFinish(): Boolean = false

    fun setEnterAnimation(name: String) {
        enterAnimation = name
    }

    fun setEndAnimation(name: String) {
        endAnimation = name
    }

    fun resetAnimations() {
        enterAnimation = null
        endAnimation = null
    }

    fun setAnimationListener(listener: ((String) -> Unit)?) {
        animationListener = listener
    }

    /**
     * Scales the playback of every track on the skeleton's animation state.
     */
    fun setTimeScale(value: Float) {
        spine.state.timeScale = value
    }

    fun setScriptActive(value: Boolean) {
        scriptActive = value
    }

    fun isDebug(): Boolean = loggingEnabled

    /** The way of walking, "walk" or "run": the first part of the locomotion animations' names. */
    fun gait(): String = baseActivity

    fun setGait(value: String) {
        baseActivity = value
    }

    fun stepLength(): Float = stepDistance

    fun worldScale(): Float = scale

    fun walkTimeScale(): Float = walkScale

    fun stop() {
        vx = 0.0f
    }

    /** Brackets a script's frame on this actor; nothing is held back in between. */
    fun beginUpdate() {}

    fun endUpdate() {}

    private fun startSkeletonLoad(onDone: () -> Unit): Task {
        // Must run on the renderer thread, where loadTask is read and replaced.
        landscape.renderer.thread.assertThread()
        // Repeated loads share one task: a finished task posts the callback at once, an unfinished one
        // queues the callback.
        // Either way it runs only on success, posted behind the skeleton's copy that it needs.
        loadTask?.let { existingTask ->
            if (existingTask.isFinished) {
                if (existingTask.isSuccess) landscape.threadController.post(onDone)
                return existingTask
            }
            existingTask.onFinishSignal.add { if (it.isSuccess) landscape.threadController.post(onDone) }
            return existingTask
        }
        val url = landscape.directoryUrl + "/" + assetName + ".zip"
        val useAssets = url.startsWith("assets://")
        val task: Task = if (useAssets) {
            SpineLoadTask(landscape.renderer, landscape.textureManager, url, atlasPath, skinNames)
        } else {
            SpineDownloadForLandscapeTask(landscape, atlasPath, skinNames, url, 0)
        }
        // Only the first caller's onDone is bound to the task here; later callers join through
        // onFinishSignal.
        task.onFinishCallbackFun = {
            onSkeletonLoaded(task, useAssets, this, onDone)
        }
        task.start()
        loadTask = task
        return task
    }
}

/** Frames a second of the skeletons' animations, and of the speeds given per frame. */
const val FRAMES_PER_SECOND = 30f
