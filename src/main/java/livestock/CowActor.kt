package livestock

import spine.actor.SpineLandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The village's cow. */
class CowActor(landscapeView: LandscapeView) : SpineLandscapeActor(landscapeView) {
    /** The clip the cow walks with; "walk/default_head" moves her head as she goes. */
    var walkAnimation = "walk/default"

    init {
        name = "cow"
        assetName = "cow"
    }
}
