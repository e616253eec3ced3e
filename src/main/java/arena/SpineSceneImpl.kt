package arena

import village.arena.SpineScene

/** A scene with no spot of its own that an actor goes back to after an activity; an infinite one never ends by itself. */
class SpineSceneImpl : SpineScene() {
    private var infinite = false

    fun setInfinite(value: Boolean) {
        infinite = value
    }

    fun isInfinite(): Boolean = infinite
}
