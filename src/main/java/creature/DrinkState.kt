package creature

/** The milk in the bowl as the cat drinks it: 1 full, 0 drunk up. */
class DrinkState {
    private var progress = 0f
    private var active = false
    private var started = false

    /** Milk was poured into the bowl: the cat drinks it down to the end. */
    fun isStarted(): Boolean = started

    /** Pours the bowl full. */
    fun start() {
        started = true
        progress = 1f
    }

    fun getProgress(): Float = progress

    fun setProgress(value: Float) {
        progress = value.coerceIn(0f, 1f)
    }

    /** A cat is drinking now. */
    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        active = value
    }

    companion object {
        /** How far in front of the bowl's point the drinking cat stands. */
        fun zOffset(): Float = 2f
    }
}
