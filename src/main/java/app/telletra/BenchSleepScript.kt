package app.telletra

import kotlin.random.Random
import village.arena.ScriptSpineActor
import action.ScriptFinish
import grandpa.GrandpaScene
import grandma.GrandmaScene

/**
 * Grandma (B) sleeps on the bench; A keeps stepping until she has woken up and then
 * finishes as well.
 */
class BenchSleepScript(
	a: ScriptSpineActor,
	b: ScriptSpineActor,
	startNow: PairScript.StartMode,
) : PairScript(a, b, startNow) {
	private var sleepStarted = false
	private var sleepDone = false

	override fun onEnd() {
		// Clear the pseudo-Z set in thinkingA.
		scriptA.actor.pseudoZ = Float.NaN
	}

	override fun thinkingA(s: ScriptSpineActor) {
		val scene = s as? GrandpaScene ?: throw IllegalArgumentException("Failed requirement.")
		// Draw A in front of B's actor.
		s.addCallback { s.actor.pseudoZ = scriptB.actor.worldZ + 1f }
		// thinkingB sets sleepDone on its second call, so A keeps stepping until grandma has
		// queued her wake-up and finish.
		if (sleepDone) {
			scene.enqueueCommand(ScriptFinish())
		} else {
			scene.enqueueCommand(scene.Step())
		}
	}

	/** Grandma: starts the nap, sleeps, finishes. */
	override fun thinkingB(s: ScriptSpineActor) {
		val scene = s as? GrandmaScene ?: throw IllegalArgumentException("Failed requirement.")
		// Second call: wake up and finish.
		if (sleepStarted) {
			scene.enqueueCommand(scene.Anim("bench/sleep_finish"))
			scene.enqueueCommand(ScriptFinish())
			sleepDone = true
			return
		}
		scene.enqueueCommand(scene.Anim("bench/sleep_start"))
		// nextInt(5, 7) yields 5 or 6, and the range includes its end, so 6 or 7 idle clips play.
		for (i in 0..Random.nextInt(5, 7)) {
			scene.enqueueCommand(scene.Anim("bench/sleep_idle"))
		}
		sleepStarted = true
	}
}
