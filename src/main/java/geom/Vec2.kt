/*
 * A 2D float vector backed by a two-element array; its arithmetic returns new vectors, while
 * data() hands out the live array, so writes into that array change this vector.
 */
package geom

class Vec2(x: Float, y: Float) {
    constructor(value: Float) : this(value, value)

    constructor() : this(0f)

    val x: Float
        get() = data[0]

    val y: Float
        get() = data[1]

    /**
     * Declared after x and y, which still works: their getters read this array only when called.
     */
    private val data = floatArrayOf(x, y)

    fun data(): FloatArray = data

    fun copy(): Vec2 = Vec2(data[0], data[1])

    fun minus(v: Vec2): Vec2 = Vec2(data[0] - v.data[0], data[1] - v.data[1])

    fun add(v: Vec2): Vec2 = Vec2(data[0] + v.data[0], data[1] + v.data[1])

    fun negate(): Vec2 = Vec2(-data[0], -data[1])

    /** The vector with each part made non-negative. */
    fun abs(): Vec2 = Vec2(kotlin.math.abs(data[0]), kotlin.math.abs(data[1]))

    fun clone(): Vec2 = Vec2(data[0], data[1])

    /** Neither coordinate is NaN. */
    val isValid: Boolean
        get() = !data[0].isNaN() && !data[1].isNaN()

    fun times(f: Float): Vec2 = Vec2(data[0] * f, data[1] * f)

    override fun toString(): String = "(${data[0]}, ${data[1]})"
}
