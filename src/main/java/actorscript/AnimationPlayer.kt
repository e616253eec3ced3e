package actorscript

import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.TrackConfig
import village.arena.ScriptSpineActor
import kotlin.random.Random

/**
 * Plays a script's layered animations: a body animation on track 0 and overlays (a prop, an umbrella)
 * on the tracks above it, one track per layer.
 */
class AnimationPlayer(private val script: ScriptSpineActor) {
    /** How a sequence plays: from its start, or from a random point onwards. */
    enum class Mode { FORWARD, RANDOM_FORWARD }

    private val layers = HashMap<String, Int>()

    /** A skeleton the scene animates besides the actor's own (a prop it built). */
    var spineObject: SpineObject? = null

    /** Plays the overlay [name] looping on [layer] of [track], starting at [start] s, mixed in [mix] s. */
    fun setTrackAnimation(track: Int, layer: Int, name: String, listener: ((String) -> Unit)?, start: Float, mix: Float) {
        val index = track + 1 + layer
        val entry = script.spineObject.getState().setAnimation(index, name, true)
        entry.trackTime = start
        entry.mixDuration = mix
        layers[name] = index
        listener?.invoke(name)
    }

    /** Stops the overlay [name]. */
    fun removeAnimation(name: String) {
        val index = layers.remove(name) ?: return
        script.spineObject.getState().clearTrack(index)
    }

    fun playAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = script.animator.play(track, name, loop)

    /** Plays [name] on [track] after its current animation when [queue]. */
    fun addAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? =
        script.animator.play(track, name, loop, queue)

    fun playTrack(track: Int, config: TrackConfig): SpineTrackEntry? = script.animator.play(track, config)

    /** Plays the body animation on track 0 as a sequence in [mode]. */
    fun playSequence(mode: Mode) {
        val entry = script.spineObject.getState().getCurrent(0) ?: return
        if (mode == Mode.RANDOM_FORWARD) entry.trackTime = Random.nextFloat() * entry.trackDuration
    }
}
