package ai

/** Picks a character's next idle among its idles. */
class RandomPicker {
    /** How the next idle is picked: RANDOM, any of them at random. */
    enum class Mode {
        RANDOM
    }
}
