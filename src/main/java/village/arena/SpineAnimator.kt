/*
 * Plays named clips on the tracks of a script's skeleton. When a config leaves mix open, it takes
 * the script's mix and time scale, and it records each started entry in the actor's per-track
 * arrays.
 */
package village.arena

import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.TrackConfig

/** Plays animations on the tracks of a script's skeleton, with the script's mixes and time scales. */
open class SpineAnimator(private val script: ScriptSpineActor) {
    open fun play(track: Int, config: TrackConfig): SpineTrackEntry? {
        val actor = script.spineActor
        val state = script.spineObject.getState()
        if (config.clearFirst) state.clearTrack(track)
        // An empty name marks an idle track, so a queued clip on it starts at once instead of
        // being queued.
        val cur = state.getCurrent(track)?.animationName ?: ""
        val entry = if (config.queue && cur != "") {
            state.addAnimation(track, config.name, config.loop, 0f)
        } else {
            state.setAnimation(track, config.name, config.loop)
        }
        // A NaN mix means the script's transition delay from the current clip to the new one is
        // used.
        entry.mixDuration = if (config.mix.isNaN()) script.getTransitionDelay(cur, config.name) else config.mix
        entry.timeScale = config.timeScale * script.getTimeScale(track, config.name)
        entry.trackTime = config.initialOffset
        // Tracks beyond the actor's arrays still play but go unrecorded.
        if (track < actor.trackEntries.size) {
            actor.trackEntries[track] = entry
            actor.trackAnimations[track] = config.name
        }
        return entry
    }

    fun play(track: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry? =
        play(track, TrackConfig(name, loop, queue))

    fun clearTracks() {
        script.spineActor.clearAllTracks()
    }

    /** The speed the script's animations play at (1 as made). */
    fun setTimeScale(value: Float) {
        script.spineActor.setTimeScale(value)
    }
}
