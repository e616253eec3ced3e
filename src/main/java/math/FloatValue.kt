/*
 * Holds one mutable float, which value() reads and set() replaces.
 */
package math

class FloatValue(private var v: Float) {
    fun value(): Float = v

    fun set(value: Float) {
        v = value
    }
}
