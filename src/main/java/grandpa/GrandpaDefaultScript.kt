package grandpa

import village.action.MoveOffset
import village.action.Stand
import kotlin.random.Random

/** Grandpa's walk about the yard: to two of its spots, in turn, and a stop at each. */
class GrandpaDefaultScript : GrandpaBase("grandpa_default") {
    override fun doStart() {
        super.doStart()
        setupActor()
        for (node in yardNodes.shuffled(Random).take(2)) {
            enqueueCommand(MoveOffset(node, MoveOffset.Mode.MOVE))
            enqueueCommand(Stand())
        }
    }

    companion object {
        private val yardNodes = listOf(3, 9, 34, 35)
    }
}
