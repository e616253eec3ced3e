// Stand-in for the renderer's display list (rs.lib.mp.pixi): named objects in a tree of containers,
// with a stage at the root. Nothing is drawn.
package rs.lib.mp.pixi

import geom.Color
import geom.Vec2
import naming.NameHash

open class DisplayObject {
    open var name: String? = null
        set(value) {
            field = value
            nameHash = if (value == null) 0 else NameHash.fromString(value)
        }

    var nameHash: Int = 0
        private set

    open var isVisible: Boolean = true
    var parent: DisplayObjectContainer? = null
    var scale: Float = 1f
    var isDisposed: Boolean = false
        private set
    private val colorTransform = FloatArray(20)

    /** The stage this object is on, or null. */
    val stage: DisplayObjectContainer?
        get() {
            var o: DisplayObject? = this
            while (o != null) {
                if (o is DisplayObjectContainer && o.isStage) return o
                o = o.parent
            }
            return null
        }

    @JvmName("nameOf")
    fun getName(): String? = name

    @JvmName("setNameTo")
    fun setName(value: String?) {
        name = value
    }

    @JvmName("scaleOf")
    fun getScale(): Float = scale

    @JvmName("scaleTo")
    fun setScale(value: Float) {
        scale = value
    }

    @JvmName("setVisibleTo")
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    @JvmName("disposed")
    fun isDisposed(): Boolean = isDisposed

    fun isOnStage(): Boolean = stage != null

    fun requestColorTransform(): FloatArray = colorTransform

    fun applyColorTransform() {}

    fun dispose() {
        isDisposed = true
    }

    internal open fun addedToStage() {}
    internal open fun removedFromStage() {}
}

open class DisplayObjectContainer : DisplayObject() {
    /** Set on the root of a landscape's display list. */
    var isStage: Boolean = false

    /** The stage's pointer input, as the renderer collects it. */
    val input = StageInput()
    private val childList = ArrayList<DisplayObject>()

    val children: List<DisplayObject>
        get() = childList

    @JvmName("childrenOf")
    fun getChildren(): List<DisplayObject> = childList.toList()

    fun addChild(child: DisplayObject) {
        childList.add(child)
        child.parent = this
        if (isOnStage()) child.addedToStage()
    }

    fun getChildByName(name: String): DisplayObject? = childList.firstOrNull { it.name == name }

    fun removeChild(child: DisplayObject) {
        if (!childList.remove(child)) return
        if (isOnStage()) child.removedFromStage()
        child.parent = null
    }

    /** Removes [child] if it is one of this container's children. */
    fun removeChildSafe(child: DisplayObject?) {
        if (child != null && child.parent === this) removeChild(child)
    }

    override fun addedToStage() {
        for (child in childList.toList()) child.addedToStage()
    }

    override fun removedFromStage() {
        for (child in childList.toList()) child.removedFromStage()
    }
}

/** A container that the village puts its actors in. */
open class DisplayContainer : DisplayObjectContainer()

/** A debug line of points with colors, drawn after an actor. */
class ActorTrace : DisplayObject() {
    var points: Array<Vec2> = arrayOf()
        private set
    var colors: Array<Color> = arrayOf()
        private set

    fun setPoints(value: Array<Vec2>) {
        points = value
    }

    fun setColors(value: Array<Color>) {
        colors = value
    }

    fun clear() {
        points = arrayOf()
        colors = arrayOf()
    }
}

data class Rectangle(var x: Float, var y: Float, var width: Float, var height: Float)

/** Pointer input that the stage collects between frames. */
class StageInput {
    private val touches = ArrayList<Any>()

    fun clear() {
        touches.clear()
    }
}
