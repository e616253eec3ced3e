/*
 * An RGBA color of four floats; a Vec3 can supply the RGB.
 */
package geom

data class Color(val r: Float, val g: Float, val b: Float, val a: Float) {
    constructor(rgb: Vec3, a: Float) : this(rgb.data()[0], rgb.data()[1], rgb.data()[2], a)
}
