/*
 * Plays the sound at start, then holds the queue until its duration, counted in script time, runs
 * out; set duration and volume before start.
 */
package action

import sound.SoundPlayer

/** Plays the sound [name] and waits [setDuration] milliseconds of it before the queue goes on. */
class SoundAction(private val sound: String) : Action() {
    private var durationMs = 0L
    private var volume = 1f
    private var left = 0f

    override val name: String
        get() = "sound($sound)"

    fun setDuration(ms: Long) {
        durationMs = ms
    }

    fun setDuration(ms: Int) {
        setDuration(ms.toLong())
    }

    fun setVolume(value: Float) {
        volume = value
    }

    override fun onStart() {
        SoundPlayer.play(if (volume == 1f) sound else "$sound (volume $volume)")
        left = durationMs / 1000f
        if (left <= 0f) finish()
    }

    override fun onTick(dt: Float) {
        // At speedFactor 2, a 1000 ms duration ends after 0.5 real seconds.
        left -= dt * script.speedFactor
        if (left <= 0f) finish()
    }
}
