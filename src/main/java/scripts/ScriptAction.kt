package scripts

import actions.MoveTo
import script.Script
import village.arena.AnimTask
import village.arena.Destination
import village.arena.ScriptSpineActor
import village.arena.SpineScene

/**
 * Takes the actor to [target] and finishes there; or plays a [SpineScene]: walks its waypoints to
 * its spot, turns to the spot's facing and runs the script the scene makes there.
 */
class ScriptAction private constructor(private val target: Destination?, private val spineScene: SpineScene?) : ScriptSpineActor("goTo") {
    constructor(target: Destination) : this(target, null)

    constructor(scene: SpineScene) : this(null, scene)

    override fun doStart() {
        super.doStart()
        if (target != null) enqueueCommand(MoveTo(target.position))
        if (spineScene != null) {
            for (waypoint in spineScene.waypoints()) {
                if (waypoint != null) enqueueCommand(MoveTo(nav.node(waypoint.node).position()))
            }
            spineScene.spot(nav, worldPosition)?.let { enqueueCommand(MoveTo(it)) }
            addCallback { spineScene.onArrive(spineActor) }
            val task = spineScene as? AnimTask
            if (task != null) {
                addCallback { if (task.facing() != 0) spineActor.direction = task.facing() }
                val play = task.createScript()
                if (play is Script) runScript(play)
            }
        }
        advance()
    }
}
