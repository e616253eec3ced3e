package yo.nativeland.village

import creature.DrinkState

/** The milk bowl by the bench: whether it stands there, and how much milk it holds. */
class FoodState(private val drink: DrinkState) {
    /** The bowl stands by the bench. */
    var isPresent = false

    val isFull: Boolean
        get() = isPresent && drink.getProgress() >= 1f

    val isEmpty: Boolean
        get() = drink.getProgress() <= 0f

    /** Puts the bowl out, filled with milk. */
    fun fill() {
        isPresent = true
        drink.start()
    }

    companion object {
        /** The bowl's offset from the bench spot. */
        const val bowlOffset = 60f
    }
}
