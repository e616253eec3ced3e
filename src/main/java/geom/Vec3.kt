/*
 * A 3D float vector held in an array; its length() of (3,4,0) is 5.
 */
package geom

class Vec3(x: Float, y: Float, z: Float) {
    constructor(value: Float) : this(value, value, value)

    private val data = floatArrayOf(x, y, z)

    fun data(): FloatArray = data

    fun length(): Float = kotlin.math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2])
}
