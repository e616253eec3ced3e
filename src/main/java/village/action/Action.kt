package village.action

import spine.actor.FRAMES_PER_SECOND
import util.DirectionHelper

/**
 * A state of a scene's queue, as the scenes written on states see it: [onEnter] as the queue starts
 * it, [update] each tick with the seconds passed, [finish] to end it.
 */
abstract class Action : action.Action() {
    protected open fun onEnter() {
    }

    override fun onStart() {
        onEnter()
    }

    /**
     * Moves the actor on, the way it faces, at the speed of the animation on track 0 (world units a
     * frame at 30 frames a second, times the script's speed factor), and finishes once the
     * animation on [track] has played.
     */
    protected fun advance(track: Int, dt: Float) {
        val actor = script.spineActor
        actor.worldX += DirectionHelper.sign(actor.direction) * actor.getProgress() * script.motionParams.speedFactor() * dt * FRAMES_PER_SECOND
        advanceTrack(track, dt)
    }
}
