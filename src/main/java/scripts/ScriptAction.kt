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
class ScriptAction private constructor(private val target: Destination?, private val spineScene: SpineScene?, private val child: Script? = null) : ScriptSpineActor("goTo") {
    constructor(target: Destination) : this(target, null)

    constructor(scene: SpineScene) : this(null, scene)

    /** Runs [child] where the actor is, taking up the activity it went to. */
    constructor(child: Script) : this(null, null, child)

    private var waiting = false

    /** A go-to is over when it has gone and played its scene; it does not think for itself. */
    override fun onEnterHook() {
        onRunFinished()
    }

    /** The activity the actor is going to; the actor takes it up on the spot. */
    fun setActivityName(name: String?) {
        activityName = name
    }

    private var activityName: String? = null

    /** The actor waits where it is instead of walking to the spot. */
    fun setWaiting(value: Boolean) {
        waiting = value
    }

    override fun doStart() {
        super.doStart()
        // The actor goes to the named activity; it takes it up on the spot.
        activityName?.let { if (spineActor.activity != it) spineActor.goingActivity = it }
        if (target != null) enqueueCommand(MoveTo(target.position))
        if (spineScene != null) {
            if (!waiting) {
                for (waypoint in spineScene.waypoints()) {
                    if (waypoint != null) enqueueCommand(MoveTo(nav.node(waypoint.node).position()))
                }
                spineScene.spot(nav, worldPosition)?.let { enqueueCommand(MoveTo(it)) }
            }
            addCallback { spineScene.onArrive(spineActor) }
            val task = spineScene as? AnimTask
            if (task != null) {
                addCallback { if (task.facing() != 0) spineActor.direction = task.facing() }
                val play = task.createScript()
                if (play is Script) runScript(play)
            }
        }
        if (child != null) {
            addCallback { if (activityName != null && spineActor.goingActivity == activityName) spineActor.enterGoingActivity() }
            runScript(child)
        }
        advance()
    }
}
