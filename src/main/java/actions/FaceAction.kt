/*
 * Turns the actor toward another actor by the sign of their x distance, then finishes at once.
 */
package actions

import action.Action
import spine.actor.SpineLandscapeActor
import util.DirectionHelper

/** Turns the script's actor to face [target]. */
class FaceAction(private val target: SpineLandscapeActor) : Action() {
    override fun onStart() {
        val dx = target.worldX - script.spineActor.worldX
        // Equal x keeps the current facing.
        if (dx != 0f) script.spineActor.direction = DirectionHelper.convert(if (dx < 0f) -1 else 1)
        finish()
    }
}
