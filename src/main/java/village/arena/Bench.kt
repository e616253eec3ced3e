package village.arena

/** The bench by the house: its seats, and where on it each sits (x from the bench's node, 34). */
class Bench {
    /** Where the seats are along the bench. */
    class Layout {
        fun xFor(slot: Int): Float = -30f + 60f * slot
    }

    private val layout = Layout()
    private val seats = listOf("left", "right")

    fun layout(): Layout = layout

    /** The seat taken first. */
    fun seat(): Any = seats[0]
}
