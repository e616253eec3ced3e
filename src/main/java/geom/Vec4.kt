/*
 * A four-float vector whose components() returns its own backing array.
 */
package geom

class Vec4(x: Float, y: Float, z: Float, w: Float) {
    private val components = floatArrayOf(x, y, z, w)

    fun components(): FloatArray = components
}
