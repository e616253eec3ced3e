package village.arena

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/** Sprites that scenes show on the ground. */
object SpriteUtil {
    /** The sausage that grandpa throws to the dog: hidden until a scene shows it. */
    fun createSausage(container: DisplayContainer): Actor {
        val sausage = Actor(DisplayObject())
        sausage.name = "sausage"
        sausage.setVisible(false)
        container.addChild(sausage)
        return sausage
    }
}
