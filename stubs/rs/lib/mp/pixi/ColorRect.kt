// Stand-in for the display list's filled rectangle and its touch event (rs.lib.mp.pixi): a rectangle
// keeps its size, place and color; nothing is drawn.
package rs.lib.mp.pixi

class ColorRect : DisplayObjectContainer() {
    private var x = 0f
    private var y = 0f
    private var width = 0f
    private var height = 0f
    private var color = 0

    fun setX(value: Float) { x = value }
    fun setY(value: Float) { y = value }
    fun setWidth(value: Float) { width = value }
    fun setHeight(value: Float) { height = value }
    fun getWidth(): Float = width
    fun getHeight(): Float = height
    fun setColor(value: Int) { color = value }
}

/** A touch on the screen at (x, y). */
class RsMotionEvent(val x: Float = 0f, val y: Float = 0f)
