package geom

class Vec3(x: Float, y: Float, z: Float) {
    constructor(value: Float) : this(value, value, value)

    private val data = floatArrayOf(x, y, z)

    fun data(): FloatArray = data
}
