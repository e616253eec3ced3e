// Stand-in for the landscape engine's GL actors (rs.lib.mp.gl.actor): a display object placed in the
// world (x, y, z), facing left (1) or right (2), that runs one script at a time and ticks it while the
// actor plays.
package rs.lib.mp.gl.actor

import geom.Vec2
import render.Ticker
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.core.event.Signal
import script.Script

/** Listeners without arguments, called on dispatch. */
class ActorSignal {
    private val listeners = ArrayList<() -> Unit>()

    fun add(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch() {
        for (listener in listeners.toList()) listener()
    }
}

open class Actor(val content: DisplayObject) : DisplayObject() {
    override var name: String?
        get() = super.name
        set(value) {
            super.name = value
            content.name = value
        }

    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var pseudoZ = Float.NaN
    var vx = 0f
    var screenScale = 1f
    var screenX = 0f
    var isInteractive = false
    var toDisposeOnExit = true
    var xLeft = 0f
    var width = 0f
    var height = 0f
    var hitRect: Rectangle? = null
    var ticker: Ticker? = null
    var isFlipX = false
        private set
    val onDirectionChange = ActorSignal()

    /** Dispatched when the actor has walked out of the view. */
    val onExit = Signal<Actor2dEvent>()

    var direction: Int = 2
        set(value) {
            if (field == value) return
            field = value
            onDirectionChange.dispatch()
        }

    var isPlay: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            doPlayChange(value)
        }

    var script: Script? = null
        private set

    val worldPositionXY: Vec2
        get() = Vec2(worldX, worldY)

    @JvmName("directionOf")
    fun getDirection(): Int = direction

    @JvmName("setDirectionTo")
    fun setDirection(value: Int) {
        direction = value
    }

    @JvmName("worldXOf")
    fun getWorldX(): Float = worldX

    @JvmName("worldYOf")
    fun getWorldY(): Float = worldY

    @JvmName("setWorldYTo")
    fun setWorldY(value: Float) {
        worldY = value
    }

    @JvmName("setPseudoZTo")
    fun setPseudoZ(value: Float) {
        pseudoZ = value
    }

    @JvmName("worldZOf")
    fun getWorldZ(): Float = worldZ

    @JvmName("setWorldXTo")
    fun setWorldX(value: Float) {
        worldX = value
    }

    @JvmName("setWorldZTo")
    fun setWorldZ(value: Float) {
        worldZ = value
    }

    @JvmName("scriptOf")
    fun getScript(): Script? = script

    /** The actor's place on the ground: world x and z. */
    fun getWorldPositionXZ(): Vec2 = Vec2(worldX, worldZ)

    fun setWorldPositionXZ(position: Vec2) {
        worldX = position.data()[0]
        worldZ = position.data()[1]
    }

    /** Places the actor at world x and height y. */
    fun setWorldPositionXY(position: Vec2) {
        worldX = position.data()[0]
        worldY = position.data()[1]
    }

    fun setFlipX(value: Boolean) {
        isFlipX = value
    }

    /** Runs the script as this actor's one script, cancelling the one before. */
    fun runScript(s: Script, callback: ((Script) -> Unit)? = null) {
        val old = script
        script = s
        if (old != null && !old.isFinished) old.cancel()
        if (s is ActorScript) s.actor = this
        s.onFinishSignal.add {
            if (script === s) script = null
            callback?.invoke(s)
        }
        s.start()
    }

    /** One engine frame: the script ticks while the actor plays. */
    open fun tick(deltaMs: Long) {
        if (isPlay) script?.tick(deltaMs)
    }

    protected open fun doAdded() {}
    protected open fun doRemoved() {}
    protected open fun doDispose() {}
    protected open fun doPlayChange(play: Boolean) {}
    protected open fun exited() {}

    override fun addedToStage() {
        doAdded()
    }

    override fun removedFromStage() {
        doRemoved()
        exited()
    }
}

/** An event of a 2d actor, such as its exit out of the view. */
class Actor2dEvent(val type: String, val actor: Actor)

/** A script run by one actor. */
abstract class ActorScript(actor: Actor?) : Script() {
    private var actorField: Actor? = actor

    open var actor: Actor
        get() = checkNotNull(actorField) { "no actor" }
        set(value) {
            actorField = value
        }
}
