package village.action

import action.Action

/** Ends a walk: plays the gait's end animation to its end, the actor standing still. */
class Stand : Action() {
    override fun onStart() {
        val actor = script.spineActor
        if (!script.spineObject.getState().getCurrent(0)?.animationName.orEmpty().startsWith(actor.gait() + "/")) {
            finish()
            return
        }
        script.animator.play(0, actor.gait() + "/end", false)
    }

    override fun onTick(dt: Float) {
        advanceTrack(0, dt)
    }
}
