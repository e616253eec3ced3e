/*
 * Keeps a rig's offset, pose variant and phase in fields that the public setters write and the Rig
 * properties read back.
 */
package anim

import geom.Vec2
import village.arena.ScriptSpineActor

/** A scene's [Rig], set up by its script as it is made. */
abstract class IdleBase : Rig {
    abstract fun getScript(): ScriptSpineActor

    private var offsetX = 0f
    private var offsetY = 0f
    final override var variant = 0
        private set
    final override var phase = 0
        private set

    /**
     * Builds a new Vec2 on each read, so changing the returned vector leaves the stored offset as
     * it is.
     */
    override val offset: Vec2
        get() = Vec2(offsetX, offsetY)

    fun setOffsetX(value: Float) {
        offsetX = value
    }

    fun setOffsetY(value: Float) {
        offsetY = value
    }

    fun setVariant(value: Int) {
        variant = value
    }

    fun setPhase(value: Int) {
        phase = value
    }
}
