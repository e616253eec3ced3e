package village.action

import action.Action

/** Holds the queue until the next frame, so that the script looks again at what it waits for. */
class WaitAction : Action() {
    override fun onTick(dt: Float) {
        finish()
    }
}
