package base

/** Reads a script's start flags. */
object FlagHelper {
    /** The flag bits [bits] holds, as a number (0: none set). */
    fun of(bits: Int): Int = bits and 0xFF
}
