package geom

class Vec3(x: Float, y: Float, z: Float) {
    private val data = floatArrayOf(x, y, z)

    fun data(): FloatArray = data
}
