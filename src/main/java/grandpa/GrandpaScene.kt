package grandpa

import action.Action
import action.AnimationRequest

/**
 * Grandpa's side of a scene played with another actor (a pair's script queues his steps here), and
 * the base of his scenes that wander about.
 */
open class GrandpaScene(id: String = "grandpa_scene") : GrandpaBase(id) {
    /** A step of his nap on the bench, played to its end. */
    inner class SleepStep(name: String) : AnimationRequest(name)

    private var steps = 0

    /** The next step of his nap beside grandma: his nap's clips in turn, the last one over again. */
    inner class Step : AnimationRequest(sleepAnimations()[minOf(steps++, sleepAnimations().size - 1)])

    /** Grandpa pets the dog lying beside him. */
    inner class PetDogAnim(name: String) : AnimationRequest(name)

    /** The state of grandpa acting out a part another script handed him: done as it starts. */
    class GrandpaActor : Action() {
        override fun onStart() {
            finish()
        }
    }

    companion object {
        /** His nap on the bench: falling asleep, then sleeping on. */
        fun sleepAnimations(): Array<String> =
            arrayOf("bench/bench_sleep_start", "bench/bench_sleep_idle", "bench/bench_sleep_idle2", "bench/bench_sleep_idle")
    }
}
