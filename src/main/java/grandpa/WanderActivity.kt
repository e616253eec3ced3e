package grandpa

import action.Action
import actions.Delay
import village.action.MoveOffset
import village.arena.ScriptSpineActor
import villager.HouseScript
import villager.HumanActor

/**
 * Grandpa's life, run as his actor's script. [startLoop] lives his day over and over: a door scene
 * from inside the house, out of the house, his first work (feeding the chickens), a walk about the
 * yard, his mood, and home again; then a patient wait. [playSequence] runs one scene instead.
 * A scene that has nothing left to do but does not finish is waited for no longer.
 */
class WanderActivity : ScriptSpineActor("grandpa_wander_activity"), HumanActor.Runner {
    private var cyclesLeft = 0

    private val grandpa: GrandpaActor
        get() = actor as GrandpaActor

    /** Lives [cycles] days, one after another. */
    fun startLoop(cycles: Int = Int.MAX_VALUE) {
        cyclesLeft = cycles
        queueDay()
    }

    /** Runs [script] on grandpa, out of the house first if he is in, then calls [callback]. */
    fun playSequence(script: ScriptSpineActor, callback: ((Any?) -> Unit)?) {
        if (!actor.isVisible) enqueueCommand(Play(HouseScript(false)))
        enqueueCommand(Play(script) { callback?.invoke(it) })
    }

    override fun playNext(script: ScriptSpineActor, callback: (Any?) -> Unit) {
        addNext(Play(script) { callback(it) })
        advance()
    }

    private fun queueDay() {
        cyclesLeft--
        addCallback { grandpa.startRandomAction() }
        enqueueCommand(Play(HouseScript(false)))
        addCallback { addNext(Play(grandpa.chooseInitialScript())) }
        enqueueCommand(Play(GrandpaDefaultScript()))
        enqueueCommand(Play(GrandpaMoodScript(grandpa.grandpaState)))
        enqueueCommand(MoveOffset(Actor.DOOR_NODE, MoveOffset.Mode.MOVE))
        enqueueCommand(Play(HouseScript(true)))
        enqueueCommand(Delay(PATIENCE_MS))
    }

    override fun onEnterHook() {
        if (cyclesLeft > 0) queueDay() else super.onEnterHook()
    }

    /** Runs [child] inside this script until it finishes or has nothing left to do. */
    private inner class Play(private val child: ScriptSpineActor, private val callback: (ScriptSpineActor) -> Unit = {}) : Action() {
        private var idleTicks = 0

        override val name: String
            get() = "play(${child.scriptId})"

        override fun onStart() {
            child.parent = this@WanderActivity
            child.attach(actor)
            child.onFinishSignal.add {
                callback(child)
                finish()
            }
            child.start()
        }

        override fun onTick(dt: Float) {
            child.tick((dt * 1000f).toLong())
            if (!child.isRunning) return
            child.actionQueue.tick(dt)
            // Idle over two ticks: its idle hook, run on the tick after its queue ran empty, queued
            // nothing. Finished, not cancelled: a cancel would interrupt this script too.
            val idle = child.isRunning && child.actionQueue.isEmpty() && child.actionQueue.currentType() == null
            idleTicks = if (idle) idleTicks + 1 else 0
            if (idleTicks >= 2) child.finish()
        }

        override fun onEnd() {
            if (isCancelled() && !child.isFinished) child.cancel()
        }
    }

    companion object {
        /** How long grandpa stays at home before his next day. */
        const val PATIENCE_MS = 5000L
    }
}
