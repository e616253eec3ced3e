package door

import rs.lib.mp.pixi.DisplayObject

/** The layer drawn over the open door; taps on it go to [setCallback]'s listener. */
class DoorLayer : DisplayObject() {
    private var callback: ((Any?) -> Unit)? = null

    init {
        isVisible = false
    }

    fun setCallback(value: ((Any?) -> Unit)?) {
        callback = value
    }
}
