package scripts

import actions.MoveTo
import actions.RunScript
import script.Script
import village.arena.AnimTask
import village.arena.Destination
import village.arena.ScriptSpineActor
import village.arena.SpineScene

/**
 * Takes the actor to [target] and finishes there; or, made from a [scene], takes it to the scene's
 * spot, turns it the way the scene faces and plays the scene's script.
 */
class ScriptAction(private val target: Destination?, private val spot: SpineScene? = null) : ScriptSpineActor("goTo") {
    constructor(target: Destination) : this(target, null)

    constructor(scene: SpineScene) : this(null, scene)

    private var activityName: String? = null
    private var waiting = false

    /** The activity the actor is going to; it becomes the actor's activity when the scene starts. */
    fun setActivityName(name: String?) {
        activityName = name
    }

    /** The actor waits where it is instead of walking to the spot. */
    fun setWaiting(value: Boolean) {
        waiting = value
    }

    override fun doStart() {
        super.doStart()
        if (target != null) enqueueCommand(MoveTo(target.position))
        val task = spot as? AnimTask
        if (task != null) {
            if (!waiting) enqueueCommand(MoveTo(task.resolve(this)))
            addCallback {
                if (task.facing() != 0) spineActor.direction = task.facing()
                val name = activityName
                if (name != null && spineActor.goingActivity == name) spineActor.enterGoingActivity()
            }
            val script = task.createScript() as? Script
            if (script != null) {
                enqueueCommand(RunScript(script))
            }
        }
        advance()
    }

    override fun toString(): String = "ScriptAction(${target ?: spot})"
}
