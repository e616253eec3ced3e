package village.arena

import geom.Vec2
import rs.lib.mp.pixi.DisplayContainer
import spine.actor.SpineLandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/** Props of one kind (a bucket...) that scenes put on the ground: each a spine actor of [assetName]. */
class Props(private val view: LandscapeView, private val container: DisplayContainer, private val assetName: String, private val place: () -> Vec2) {
    /** A new prop on the ground at its place, passed to [init] once its skeleton is loaded. */
    fun spawn(init: (SpineLandscapeActor) -> Unit): SpineLandscapeActor {
        val prop = SpineLandscapeActor(view)
        prop.name = assetName
        prop.assetName = assetName
        prop.setWorldPositionXZ(place())
        container.addChild(prop)
        prop.loadAsync {
            prop.isPlay = true
            init(prop)
        }
        return prop
    }
}
