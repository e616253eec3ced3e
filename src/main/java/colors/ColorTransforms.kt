package colors

/** A color transform that keeps the colors and sets the alpha to [alpha]. */
fun createColorTransform(alpha: Float): FloatArray {
    val ct = FloatArray(20)
    ct[0] = 1f
    ct[6] = 1f
    ct[12] = 1f
    ct[18] = alpha
    return ct
}
