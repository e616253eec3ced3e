/*
 * Describes the tree-shake spot as a looping, interactive tree-terrain target running TreeScene.
 * It is always available, so CatScript's story flag, random chance and isValidFor checks decide
 * when it is used.
 */
package app.scene

import scripting.Target
import location.Location
import village.arena.SpineScene
import task.Continuation

class TreeShakeTarget(private val script: CatActor2) : Target(Location.Terrain.TREE) {
    init {
        duration = 8
        setOffset(-1f)
        range = arrayOf<Float?>(-132f, -10f)
        setWaypoints(
            arrayOf<SpineScene.Waypoint?>(
                SpineScene.Waypoint(1, 2),
                SpineScene.Waypoint(2, 1)
            )
        )
        isLooping = true
        isInteractive = true
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun createScript(): Continuation {
        return TreeScene()
    }
}
