package color

/** A color transform that darkens (-1..0) or brightens (0..1) by [amount]. */
fun brightnessTransform(amount: Float): FloatArray {
    val ct = ColorMath.create()
    val offset = amount.coerceIn(-1f, 1f) * 0.2f
    ct[4] = offset
    ct[9] = offset
    ct[14] = offset
    return ct
}
