package color

/** Color transforms: 4 rows of 5 (r, g, b, a multipliers and offsets). */
object ColorMath {
    fun create(): FloatArray = FloatArray(20).also { setColor(it, 0xFFFFFF) }

    /** The transform that keeps the colors and multiplies the alpha by [alpha] (0: invisible). */
    fun create(alpha: Float): FloatArray = create().also { it[18] = alpha }

    /** Sets the transform to multiply by the rgb color. */
    fun setColor(ct: FloatArray, rgb: Int) {
        ct.fill(0f)
        ct[0] = (rgb shr 16 and 255) / 255f
        ct[6] = (rgb shr 8 and 255) / 255f
        ct[12] = (rgb and 255) / 255f
        ct[18] = 1f
    }

    /** out = a applied after b, for multipliers only. */
    fun multiply(a: FloatArray, b: FloatArray, out: FloatArray) {
        for (i in intArrayOf(0, 6, 12, 18)) out[i] = a[i] * b[i]
    }
}
