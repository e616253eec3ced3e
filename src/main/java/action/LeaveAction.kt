package action

import village.action.MoveOffset

/** Walks the actor to the door (navigation node 2), then ends the script: the scene is left. */
class LeaveAction : Action() {
    private val walk = MoveOffset(2, MoveOffset.Mode.MOVE)

    override fun onStart() {
        walk.start(script)
    }

    override fun onTick(dt: Float) {
        walk.update(dt)
        if (walk.isFinished()) {
            finish()
            script.finish()
        }
    }
}
