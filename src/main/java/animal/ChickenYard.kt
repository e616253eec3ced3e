package animal

import rs.core.log

/** The chickens' spot beside the house, where grandpa scatters feed. */
class ChickenYard {
    var feed = 0
        private set

    fun scatterFeed(amount: Int) {
        feed += amount
        log("chickens: $amount feed scattered")
    }
}
