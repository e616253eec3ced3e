package action

import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.TrackConfig

/**
 * Plays an animation on track 0. A looping one goes on playing while the queue moves on at once; any
 * other one holds the queue until it has played to its end. [queue] plays it after the current one.
 */
open class AnimationRequest(val animation: String, private var loop: Boolean = false, private val queue: Boolean = false) : Action() {
    /** The mix from the animation before, in seconds; NaN: the script's transition delay. */
    private var delay = Float.NaN
    protected var entry: SpineTrackEntry? = null

    override val name: String
        get() = "play($animation)"

    fun setDelay(value: Float) {
        delay = value
    }

    private var onEvent: ((String) -> Unit)? = null
    private var onUpdate: (() -> Unit)? = null

    /** [listener] is called on each update while the animation plays. */
    fun setUpdateCallback(listener: () -> Unit) {
        onUpdate = listener
    }

    /** [listener] hears the names of the spine events the animation fires as it plays. */
    fun setEventListener(listener: (String) -> Unit) {
        onEvent = listener
    }

    fun setLooped(value: Boolean) {
        loop = value
    }

    override fun onStart() {
        onBegin()
    }

    protected open fun onBegin() {
        entry = script.animator.play(0, TrackConfig(animation, loop, queue, mix = delay))
        onEvent?.let { listener -> entry?.setListener { _, type, _, name -> if (type == SpineTrackEntry.EVENT) listener(name) } }
        if (loop) finish()
    }

    /** Called each tick with the seconds the animation moved on. */
    protected open fun applyTrackProgress(localTime: Float) {}

    override fun onTick(dt: Float) {
        applyTrackProgress(dt)
        onUpdate?.invoke()
        val e = entry
        if (e == null || e.isComplete() || script.spineObject.getState().getCurrent(0) !== e && !queue) finish()
    }
}
