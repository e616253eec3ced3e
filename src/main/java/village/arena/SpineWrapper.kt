package village.arena

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundPlayer

/** What a script does with its skeleton besides its animator: sounds, and clips played while it runs. */
class SpineWrapper(private val script: ScriptSpineActor) {
    fun getState(): SpineAnimationState = script.spineObject.getState()

    fun playSound(name: String) {
        SoundPlayer.play(name)
    }

    /** Plays [name] on [track] of the script's skeleton while the script runs; null when it does not. */
    fun runCallbackIfActive(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
        if (script.isRunning) script.animator.play(track, name, loop) else null
}
