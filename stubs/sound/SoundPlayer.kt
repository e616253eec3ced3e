// Stand-in for sound playback (sound): prints the sound played.
package sound

object SoundPlayer {
    fun play(name: String) {
        println("sound: $name")
    }

    /** Plays [name] after [delayMs] milliseconds. */
    fun play(delayMs: Long, name: String) {
        println("sound: $name in $delayMs ms")
    }
}
