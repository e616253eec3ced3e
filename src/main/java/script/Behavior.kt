package script

import scene.SceneElement

/** How a scene is played: the scene it belongs to, its weight among others, and its mode. */
abstract class Behavior {
    abstract val mc: SceneElement

    var weight: Float = 0f

    private var mode = 0

    fun setMode(value: Int) {
        mode = value
    }

    fun mode(): Int = mode
}
