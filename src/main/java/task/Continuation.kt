package task

import actions.MoveTo
import geom.Vec2
import script.Script
import village.arena.ScriptSpineActor

/** A step of a script's work that goes on to the next one when it is done. */
abstract class Continuation {
    /** A script that walks its actor to [target] (world x, z) and finishes there. */
    class WalkTo(private val target: Vec2) : ScriptSpineActor("walkTo") {
        override fun doStart() {
            super.doStart()
            enqueueCommand(MoveTo(target))
            advance()
        }
    }

    /** A script that waits until [awaited] has finished (at once when there is none). */
    class AwaitScript(private val awaited: Script?) : ScriptSpineActor("await") {
        override fun onEnterHook() {
            if (awaited == null || awaited.isFinished) finish()
        }
    }

    /** Stops the queue of the script [pausedId] that an actor beside this one runs, and finishes. */
    class Pause(private val pausedId: String?) : ScriptSpineActor("pause") {
        override fun onEnterHook() {
            spineActor.parent?.children?.forEach { child ->
                val script = (child as? rs.lib.mp.gl.actor.Actor)?.script as? ScriptSpineActor
                if (script != null && script.scriptId == pausedId) script.actionQueue.stop()
            }
            finish()
        }
    }
}
