package village.area

/** Areas on the ground. */
object Area {
    /** A rectangle on the ground: world x, z and its size. */
    class Rectangle(val x: Float, val z: Float, val width: Float, val depth: Float)
}
