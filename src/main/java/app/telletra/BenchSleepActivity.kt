/*
 * Runs a bench scene for two script actors. The first actor must be a GrandpaScene: its queue gets
 * four sleep steps, then a finishing sleep step, each followed by a Reset, and ends with
 * ScriptFinish. The second actor must be a DogBenchScene: its queue gets four nap steps with
 * Resets, then ends with ScriptFinish. When the pair ends, the dog's pseudo-Z is set to NaN.
 */
package app.telletra

import action.Reset
import action.ScriptFinish
import benchdog.DogBenchScene
import grandpa.GrandpaScene
import village.arena.ScriptSpineActor

class BenchSleepActivity(a: ScriptSpineActor, b: ScriptSpineActor, startNow: PairScript.StartMode) :
    PairScript(
        a, b, startNow
    ) {
    override fun onEnd() {
        // Replaces the pseudo-Z value that setPseudoZOffset wrote for the second actor.
        scriptB.actor.setPseudoZ(Float.NaN)
    }

    override fun thinkingA(grandpaScript: ScriptSpineActor) {
        require(grandpaScript is GrandpaScene)
        for (i in 0 until 4) {
            // Uses indices 0 to 3, so sleepAnimations() needs at least four entries or this
            // throws.
            grandpaScript.enqueueCommand(grandpaScript.SleepStep(GrandpaScene.sleepAnimations()[i]))
            grandpaScript.enqueueCommand(Reset())
        }
        grandpaScript.enqueueCommand(grandpaScript.SleepStep("bench/bench_sleep_finish"))
        grandpaScript.enqueueCommand(Reset())
        grandpaScript.enqueueCommand(ScriptFinish())
    }

    private fun setPseudoZOffset(dogScript: ScriptSpineActor) {
        dogScript.actor.setPseudoZ(scriptA.actor.getWorldZ() + 1f)
    }

    override fun thinkingB(dogScript: ScriptSpineActor) {
        // Queued before the nap steps, so the dog's pseudo-Z is one above grandpa's world Z before
        // any nap plays.
        dogScript.addCallback { setPseudoZOffset(dogScript) }
        require(dogScript is DogBenchScene)
        for (i in 0 until 4) {
            dogScript.enqueueCommand(dogScript.NapStep(DogBenchScene.napAnimations()[i]))
            dogScript.enqueueCommand(Reset())
        }
        dogScript.enqueueCommand(Reset())
        dogScript.enqueueCommand(ScriptFinish())
    }
}
