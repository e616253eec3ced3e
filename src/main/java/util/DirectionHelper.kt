package util

/** Actor directions: 1 faces left, 2 faces right. */
object DirectionHelper {
    /** The direction that faces the view's side [side] (1 left, 2 right). */
    fun fromSide(side: Int): Int = side

    /** -1 for left, 1 for right. */
    fun sign(direction: Int): Float = if (direction == 1) -1f else 1f

    /** The direction (1 left, 2 right) of a [sign] along x. */
    fun convert(sign: Int): Int = if (sign < 0) 1 else 2

    /** Left for right and right for left; anything else stays. */
    fun flip(direction: Int): Int = when (direction) {
        1 -> 2
        2 -> 1
        else -> direction
    }
}
