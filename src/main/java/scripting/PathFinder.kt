package scripting

import village.arena.AnimTask
import village.arena.Destination
import village.arena.ScriptSpineActor
import village.arena.SpineScene
import kotlin.math.abs

/** Finds the way of [script]'s actor to a scene's spot. */
class PathFinder(private val script: ScriptSpineActor) {
    /** Where to walk first to reach [target]'s spot; null when the actor is there or no spot is known. */
    fun resolve(target: SpineScene): Destination? {
        val task = target as? AnimTask ?: return null
        val spot = task.resolve(script)
        val actor = script.spineActor
        if (abs(spot.data()[0] - actor.worldX) < 5f && abs(spot.data()[1] - actor.worldZ) < 5f) return null
        return Destination(spot.data()[0], spot.data()[1])
    }
}
