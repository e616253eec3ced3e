package grandma

import spine.actor.SpineLandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The village's grandma. */
open class Grandma(landscapeView: LandscapeView) : SpineLandscapeActor(landscapeView) {
    private var callback: ((Any?) -> Unit)? = null

    init {
        name = "grandma"
        assetName = "grandma"
    }

    /** Called with what happens to grandma; scripts that must not be disturbed set an empty one. */
    fun setCallback(value: ((Any?) -> Unit)?) {
        callback = value
    }

    /** Ends what grandma does: her script, tracks and activity. */
    fun resetState() {
        script?.cancel()
        clearAllTracks()
        resetActivity()
    }
}
