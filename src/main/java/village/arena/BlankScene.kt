package village.arena

/** A scene with no spot and no clips of its own: the actor stays as she is; a looped one goes on until replaced. */
class BlankScene : SpineScene() {
    private var looped = false

    fun setLooped(value: Boolean) {
        looped = value
    }

    fun isLooped(): Boolean = looped
}
