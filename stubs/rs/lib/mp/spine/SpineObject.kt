// Stand-in for the Spine runtime wrapper (rs.lib.mp.spine). The art is missing, so a SpineObject is a
// blank placeholder skeleton: it knows every animation name it is asked for (unless a caller lists the
// known ones), each lasting one second (30 frames), or just past the last frame an event is registered
// at for it, unless a caller sets otherwise; it advances track time on update, fires the events that
// stateData.addEvent registers when their frame is passed, and calls the listeners of its track entries
// with the Spine runtime's event type numbers. Bones sit at (0, 0).
package rs.lib.mp.spine

import geom.Vec2
import render.Renderer
import rs.core.event.Signal
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

class SpineObject(val renderer: Renderer? = null, val textureManager: Any? = null) : DisplayObject() {
    companion object {
        /** Called for each animation that starts on a track; the host prints it. */
        var onAnimationStart: (SpineObject, Int, String) -> Unit = { obj, track, name ->
            println("${obj.name}: track $track <- $name")
        }
    }

    var stateData = SpineStateData()
        private set
    val state = SpineAnimationState(this)
    val skeleton = SpineSkeleton()
    var isLoaded = false
    var isPlaying = false
    var useCulling = false
    val onPostUpdate = Signal<SpineObject>()
    var texture: SpineTexture? = null
    var path: String = ""
    /** How opaque the skeleton is drawn, 0..1. */
    var alpha = 1f
    private val attachments = HashMap<String, String>()
    private val slotSkeletons = HashMap<String, SpineObject>()

    @JvmName("loaded")
    fun isLoaded(): Boolean = isLoaded

    @JvmName("stateOf")
    fun getState(): SpineAnimationState = state

    fun getHandle(): Int = if (isLoaded) 1 else -1

    @JvmName("pathOf")
    fun getPath(): String = path

    fun getSkelHash(): String = path.hashCode().toString(16)

    fun update(dt: Float) {
        state.update(dt)
        onPostUpdate.dispatch(this)
    }

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = state.setAnimation(track, name, loop)

    /** Plays [name] once on track 0. */
    fun setAnimation(name: String): SpineTrackEntry = state.setAnimation(0, name, false)

    /** [reset]: the track is cleared first, so nothing mixes into the new animation. */
    fun setAnimation(track: Int, name: String, loop: Boolean, reset: Boolean): SpineTrackEntry {
        if (reset) state.clearTrack(track)
        return state.setAnimation(track, name, loop)
    }

    private var defaultMix = 0f

    /** The mix between any two animations that have no mix of their own. */
    fun setDefaultMix(seconds: Float) {
        defaultMix = seconds
    }

    @JvmName("setUseCullingTo")
    fun setUseCulling(value: Boolean) {
        useCulling = value
    }

    @JvmName("setAlphaTo")
    fun setAlpha(value: Float) {
        alpha = value
    }

    @JvmName("setPlayingTo")
    fun setPlaying(value: Boolean) {
        isPlaying = value
    }

    private val slotTransforms = HashMap<String, FloatArray>()
    private val attachmentColors = HashMap<String, Int>()

    /** The color transform of one slot; [additive] adds it to the object's own. */
    fun setSlotColorTransform(slot: String, transform: FloatArray, additive: Boolean = false) {
        slotTransforms[slot] = transform
    }

    fun getSlotColorTransform(slot: String): FloatArray? = slotTransforms[slot]

    fun setAttachmentColor(attachment: String, color: Int) {
        attachmentColors[attachment] = color
    }

    fun setColorTransform(transform: FloatArray) {
        transform.copyInto(requestColorTransform())
    }

    fun getBounds(mode: Int): Rectangle = Rectangle(0f, 0f, 0f, 0f)

    fun setAttachment(slot: String, attachment: String) {
        attachments[slot] = attachment
    }

    /** The attachment shown in a slot, "" for none. */
    fun getAttachment(slot: String): String = attachments[slot] ?: ""

    fun attachSkeletonToSlot(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, obj: SpineObject) {
        slotSkeletons[slot] = obj
    }

    fun removeSkeletonFromSlot(slot: String) {
        slotSkeletons.remove(slot)
    }

    fun getBonePosition(name: String): Vec2 = Vec2(0f, 0f)

    /** Takes over a loaded skeleton's data, keeping the events registered before it was loaded. */
    fun copyFrom(other: SpineObject) {
        for ((animation, events) in stateData.events) {
            other.stateData.events.getOrPut(animation) { ArrayList() }.addAll(events)
        }
        stateData = other.stateData
        texture = other.texture
        path = other.path
        isLoaded = other.isLoaded
    }
}

/** Animation names, durations and events of a skeleton. */
class SpineStateData {
    /** The animations the skeleton has; null: every name asked for. */
    var animationNames: Set<String>? = null
    private val durations = HashMap<String, Float>()
    internal val events = HashMap<String, MutableList<Pair<Int, String>>>()

    fun hasAnimation(name: String): Boolean = animationNames?.contains(name) ?: true

    fun setDuration(animation: String, seconds: Float) {
        durations[animation] = seconds
    }

    /** Set by a caller, or one second, or just past the last frame an event is registered at, whichever is longer. */
    fun getDuration(animation: String): Float =
        durations[animation] ?: maxOf(1f, ((events[animation]?.maxOf { it.first } ?: 0) + 1) / 30f)

    /** Registers an event fired when the animation passes the frame (30 a second). */
    fun addEvent(animation: String, frame: Int, name: String) {
        events.getOrPut(animation) { ArrayList() }.add(frame to name)
    }
}

class SpineSkeleton {
    var skinName: String? = null
        private set

    fun setSkin(name: String) {
        skinName = name
    }

    fun setToSetupPose() {}
    fun hasSlot(name: String): Boolean = false
}

class SpineTexture {
    fun isValid(): Boolean = true
}

typealias SpineTrackListener = (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit

class SpineTrackEntry(val trackIndex: Int, val animationName: String?, var loop: Boolean, val trackDuration: Float) {
    companion object {
        const val START = 0
        const val INTERRUPT = 1
        const val END = 2
        const val COMPLETE = 3
        const val DISPOSE = 4
        const val EVENT = 5
    }

    var trackTime = 0f
    /** How much the entry weighs against the tracks below it, 0..1. */
    var alpha = 1f
    var timeScale = 1f
    var mixDuration = 0f
    var isStopped = false
        private set
    internal var completed = false
    private var listener: SpineTrackListener? = null

    @JvmName("animationNameOf")
    fun getAnimationName(): String? = animationName

    @JvmName("trackTimeOf")
    fun getTrackTime(): Float = trackTime

    @JvmName("setTrackTimeTo")
    fun setTrackTime(value: Float) {
        trackTime = value
    }

    @JvmName("trackDurationOf")
    fun getTrackDuration(): Float = trackDuration

    /** The frame the entry has reached (30 a second). */
    fun getCurrentFrame(): Float = trackTime * 30f

    @JvmName("setMixDurationTo")
    fun setMixDuration(value: Float) {
        mixDuration = value
    }

    /** Seconds left to the end of the animation's current cycle. */
    fun getTrackRemainingTime(): Float = trackDuration - trackTime % trackDuration

    var animationStart = 0f

    @JvmName("setTimeScaleTo")
    fun setTimeScale(value: Float) {
        timeScale = value
    }

    @JvmName("setAnimationStartTo")
    fun setAnimationStart(value: Float) {
        animationStart = value
    }

    /** True once the entry has reached its end (a looping one: its first cycle's end), as in Spine. */
    fun isComplete(): Boolean = completed

    fun stop() {
        isStopped = true
    }

    fun setListener(value: SpineTrackListener?) {
        listener = value
    }

    fun removeListener() {
        listener = null
    }

    private val onComplete = ArrayList<() -> Unit>()

    /** Calls [callback] when the entry completes (each cycle of a looping one). */
    fun runOnComplete(callback: () -> Unit) {
        onComplete.add(callback)
    }

    internal fun notify(state: SpineAnimationState, type: Int, eventName: String = "") {
        listener?.invoke(state, type, this, eventName)
        if (type == COMPLETE) for (callback in onComplete.toList()) callback()
    }
}

class SpineAnimationState(val obj: SpineObject) {
    private val current = HashMap<Int, SpineTrackEntry>()
    private val queued = HashMap<Int, ArrayDeque<SpineTrackEntry>>()
    var timeScale = 1f

    fun hasAnimation(name: String): Boolean = obj.stateData.hasAnimation(name)

    fun getCurrent(track: Int): SpineTrackEntry? = current[track]

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        queued.remove(track)
        val entry = makeEntry(track, name, loop)
        begin(track, entry)
        return entry
    }

    /** Queues the animation after the track's current one; starts it now if the track is free. */
    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val entry = makeEntry(track, name, loop)
        val cur = current[track]
        if (cur == null || (cur.completed && queued[track].isNullOrEmpty())) {
            begin(track, entry)
        } else {
            queued.getOrPut(track) { ArrayDeque() }.addLast(entry)
        }
        return entry
    }

    fun clearTrack(track: Int) {
        queued.remove(track)
        current.remove(track)?.notify(this, SpineTrackEntry.END)
    }

    fun clearTracks() {
        for (track in current.keys.toList()) clearTrack(track)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        clearTracks()
    }

    private fun makeEntry(track: Int, name: String, loop: Boolean) =
        SpineTrackEntry(track, name, loop, obj.stateData.getDuration(name))

    private fun begin(track: Int, entry: SpineTrackEntry) {
        current.put(track, entry)?.notify(this, SpineTrackEntry.INTERRUPT)
        SpineObject.onAnimationStart(obj, track, entry.animationName ?: "")
    }

    fun update(dt: Float) {
        for (track in current.keys.sorted()) {
            val entry = current[track] ?: continue
            if (entry.isStopped) continue
            val before = entry.trackTime
            entry.trackTime += dt * timeScale * entry.timeScale
            val after = entry.trackTime
            val duration = entry.trackDuration
            val events = obj.stateData.events[entry.animationName].orEmpty()
            if (entry.loop && duration > 0f) {
                // Events of each cycle passed, then one complete per cycle end.
                var cycle = (before / duration).toInt()
                while (cycle * duration < after && current[track] === entry) {
                    val start = cycle * duration
                    for ((frame, name) in events) {
                        val t = start + frame / 30f
                        if (t > before && t <= after) entry.notify(this, SpineTrackEntry.EVENT, name)
                    }
                    val end = start + duration
                    if (end > before && end <= after) {
                        entry.completed = true
                        entry.notify(this, SpineTrackEntry.COMPLETE)
                        // As in Spine, an animation queued after a looping one starts as a cycle ends.
                        val next = queued[track]?.removeFirstOrNull()
                        if (next != null && current[track] === entry) {
                            begin(track, next)
                            break
                        }
                    }
                    cycle++
                }
            } else {
                for ((frame, name) in events) {
                    val t = frame / 30f
                    if (t > before && t <= after && current[track] === entry) entry.notify(this, SpineTrackEntry.EVENT, name)
                }
                if (!entry.completed && after >= duration && current[track] === entry) {
                    entry.completed = true
                    entry.notify(this, SpineTrackEntry.COMPLETE)
                    val next = queued[track]?.removeFirstOrNull()
                    if (next != null && current[track] === entry) begin(track, next)
                }
            }
        }
    }
}

/** Loads a skeleton from the program's assets; here it gives a loaded placeholder at once. */
class SpineLoadTask(
    val renderer: Renderer,
    val textureManager: Any?,
    val url: String,
    val atlasPath: String,
    val skinNames: Array<String>
) : Task() {
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        obj = SpineObject(renderer, textureManager).also {
            it.isLoaded = true
            it.texture = SpineTexture()
            it.path = url
        }
        done()
    }
}
