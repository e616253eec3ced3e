package scripting

import village.arena.Destination
import village.arena.ScriptSpineActor
import village.arena.SpineScene
import kotlin.math.abs

/** Finds the way of [script]'s actor to a scene's spot. */
class PathFinder(private val script: ScriptSpineActor) {
    /** Where to walk first to reach [target]'s spot; null when the actor is there or no spot is known. */
    fun resolve(target: SpineScene): Destination? {
        val from = script.worldPosition
        val spot = target.spot(script.nav, from) ?: return null
        if (abs(spot.data()[0] - from.data()[0]) < 5f && abs(spot.data()[1] - from.data()[1]) < 5f) return null
        return Destination(spot.data()[0], spot.data()[1])
    }
}
