// Stand-in for sound playback (sound): prints the sound played.
package sound

object SoundPlayer {
    fun play(name: String) {
        println("sound: $name")
    }
}
