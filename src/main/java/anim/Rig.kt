package anim

import geom.Vec2

/** How an actor stands at a scene's spot: its offset from the spot, its pose variant and phase. */
interface Rig {
    val offset: Vec2
    val variant: Int
    val phase: Int

    companion object {
        /** On the spot, the first variant and phase. */
        val NONE: Rig = object : Rig {
            override val offset = Vec2(0f)
            override val variant = 0
            override val phase = 0
        }
    }
}
