package village.motion

import actions.MoveTo
import geom.Vec2
import scripting.CharacterActor
import util.DirectionHelper
import village.arena.ActorAdapter
import village.arena.ScriptSpineActor

/** Runs the adapter's actor out of the view the way it faces, then hides it. */
class SpineRun(private val adapter: ActorAdapter) : ScriptSpineActor("run") {
    private var gait = "walk"

    /** The gait of the run: "run" or "walk". */
    fun setAnimation(name: String) {
        gait = name
    }

    override fun doStart() {
        super.doStart()
        val runner = adapter.actor
        if (gait == "run") startRunning() else startWalking()
        val x = (runner as? CharacterActor)?.getOffViewportWorldX(runner.direction)
            ?: (runner.worldX + DirectionHelper.sign(runner.direction) * 2000f)
        enqueueCommand(MoveTo(Vec2(x, runner.worldZ)))
        addCallback { runner.isVisible = false }
        advance()
    }

    /** The run is over when the actor has run out: no pair's thinking goes on inside it. */
    override fun onEnterHook() {
        onRunFinished()
    }
}
