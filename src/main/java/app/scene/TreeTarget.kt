/*
 * Describes the fishing spot on the tree, available only once the fishing story flag is set, which
 * runs FishingCatActor.
 */
package app.scene

import scripting.Target
import location.Location
import village.arena.SpineScene
import task.Continuation

class TreeTarget(private val script: CatActor2) : Target(Location.Terrain.TREE) {
    init {
        // The season is read once, at construction. Winter uses offset -42 and range -130..0, and
        // other seasons use -10 and -140..0.
        val season = script.landscape.context.moment.seasonId
        duration = 18
        setOffset(if (season == "winter") -42f else -10f)
        range = if (season == "winter") arrayOf<Float?>(-130f, 0f) else arrayOf<Float?>(-140f, 0f)
        setPriority(2)
        setWaypoints(arrayOf<SpineScene.Waypoint?>(SpineScene.Waypoint(1)))
        isLooping = true
        isInteractive = true
    }

    override fun isAvailable(): Boolean {
        return script.storyFlags.contains("fishing")
    }

    override fun createScript(): Continuation {
        return FishingCatActor()
    }
}
