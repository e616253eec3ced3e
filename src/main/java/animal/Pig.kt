package animal

import spine.actor.SpineLandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The pig that runs out of the house's door in one of grandpa's home-in scenes; hidden otherwise. */
class Pig(landscapeView: LandscapeView) : SpineLandscapeActor(landscapeView) {
    init {
        name = "pig"
        assetName = "pig"
        isVisible = false
    }
}
