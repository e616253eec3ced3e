package app.telletra

import action.Reset
import action.ScriptFinish
import benchdog.DogBenchScene
import grandpa.GrandpaScene
import village.arena.ScriptSpineActor

/**
 * The grandpa sleeps on the bench while the dog naps beside him, four steps each.
 */
class BenchSleepActivity(a: ScriptSpineActor, b: ScriptSpineActor, startNow: PairScript.StartMode) :
    PairScript(
        a, b, startNow
    ) {
    override fun onEnd() {
        // This clears the pseudo Z that setPseudoZOffset sets at the start.
        secondScript().subject.setPseudoZ(Float.NaN)
    }

    override fun buildFirst(grandpaScript: ScriptSpineActor) {
        // This throws IllegalArgumentException for any other script type.
        require(grandpaScript is GrandpaScene)
        // This needs at least four sleep animations, or indexing throws.
        for (i in 0 until 4) {
            grandpaScript.add(grandpaScript.SleepStep(GrandpaScene.sleepAnimations()[i]))
            grandpaScript.add(Reset())
        }
        grandpaScript.add(grandpaScript.SleepStep("bench/bench_sleep_finish"))
        grandpaScript.add(Reset())
        grandpaScript.add(ScriptFinish())
    }

    private fun setPseudoZOffset(dogScript: ScriptSpineActor) {
        // The grandpa's Z is read when the callback runs, not when the script is built. The dog is
        // drawn one unit in front of him.
        dogScript.subject.setPseudoZ(firstScript().actor.getWorldZ() + 1f)
    }

    override fun buildSecond(dogScript: ScriptSpineActor) {
        dogScript.addCallback { setPseudoZOffset(dogScript) }
        require(dogScript is DogBenchScene)
        // This needs at least four nap animations, or indexing throws.
        for (i in 0 until 4) {
            dogScript.add(dogScript.NapStep(DogBenchScene.napAnimations()[i]))
            dogScript.add(Reset())
        }
        dogScript.add(Reset())
        dogScript.add(ScriptFinish())
    }
}
