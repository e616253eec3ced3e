package village.arena

import sound.SoundPlayer

/** What a script does with its skeleton besides animations: sounds. */
class SpineWrapper(private val script: ScriptSpineActor) {
    fun playSound(name: String) {
        SoundPlayer.play(name)
    }
}
