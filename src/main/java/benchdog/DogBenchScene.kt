package benchdog

import village.arena.Pose
import village.dog.DogBase

/** The dog naps by the bench: the pair's thinking queues its nap clips as [NapStep]s. */
class DogBenchScene : DogBase("dog_bench") {
    /** One of the dog's nap clips, played on track 0 to its end. */
    inner class NapStep(name: String) : DogAnimation(name)

    override fun doStart() {
        super.doStart()
        setPose(Pose.LIE)
    }

    companion object {
        private val naps = arrayOf("lie/sleep_1", "lie/sleep_2", "lie/sleep_3", "lie/sleep_4")

        fun napAnimations(): Array<String> = naps
    }
}
