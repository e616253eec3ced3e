// Stand-in for sound playback (sound): prints the sound played.
package sound

import village.sound.SoundAsset

object SoundPlayer {
    /** Hears each sound played (the host prints it; a test may watch). */
    var onPlay: (String) -> Unit = { println("sound: $it") }

    fun play(name: String) {
        onPlay(name)
    }

    /** Loads the sound file at [path]. */
    fun loadSound(path: String): SoundAsset = SoundAsset(path)

    fun play(sound: SoundAsset) {
        play(sound.path)
    }

    /** The sound [name], ready to play: the stand-in's sound is its name. */
    fun createSound(name: String): String = name

    /** Plays [name] after [delayMs] milliseconds. */
    fun play(delayMs: Long, name: String) {
        println("sound: $name in $delayMs ms")
    }
}
