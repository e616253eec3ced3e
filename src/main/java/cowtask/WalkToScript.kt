package cowtask

import action.MoveAction
import geom.Vec2
import livestock.CowScript

/** The cow walks with her walk clip to world x [x], keeping her depth, and the script finishes. */
class WalkToScript(private val x: Float) : CowScript("cowWalkTo") {
    override fun doStart() {
        super.doStart()
        enqueueCommand(object : MoveAction(Vec2(x, spineActor.worldZ)) {
            override fun doStart() {
                super.doStart()
                script.animator.play(0, cow.walkAnimation, true)
            }
        })
    }
}
