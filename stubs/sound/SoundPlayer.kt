// Stand-in for sound playback (sound): prints the sound played.
package sound

object SoundPlayer {
    /** Hears each sound played (the host prints it; a test may watch). */
    var onPlay: (String) -> Unit = { println("sound: $it") }

    fun play(name: String) {
        onPlay(name)
    }

    /** Plays [name] after [delayMs] milliseconds. */
    fun play(delayMs: Long, name: String) {
        println("sound: $name in $delayMs ms")
    }
}
