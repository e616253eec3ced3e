package building

import geom.Vec2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineLandscapeActor
import village.arena.ScriptSpineActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/** Grandpa's house: its skeleton plays the door's animations. */
class House(landscapeView: LandscapeView) : SpineLandscapeActor(landscapeView) {
    /** The door, where grandpa goes in and out. */
    class Door(private val house: House, private val x: Float, private val z: Float) : DisplayObject() {
        fun getWorldPositionXZ(): Vec2 = Vec2(house.worldX + x, house.worldZ + z)
    }

    var door: Door? = null

    init {
        name = "house"
        assetName = "house"
    }

    fun hasAnimation(name: String): Boolean = spine.state.hasAnimation(name)

    /** Starts [name] on the door's track at once; null when the skeleton lacks it. */
    fun startAnimation(name: String, timeScale: Float): SpineTrackEntry? {
        if (!hasAnimation(name)) return null
        return spine.setAnimation(0, name, false).also { it.timeScale = timeScale }
    }

    fun playAnimation(name: String, timeScale: Float, loop: Boolean = false) {
        spine.setAnimation(0, name, loop).timeScale = timeScale
    }

    /** Plays the door's [name] in step with [target]'s animation on track 0: the door follows its time. */
    fun playTimeline(name: String, target: ScriptSpineActor) {
        val door = startAnimation(name, 1f) ?: return
        target.spineActor.trackEntries[0]?.let { target.trackPairs.add(Pair(it, door)) }
    }

    /** Sets [name] as the door's animation once the one [target]'s timeline plays has ended. */
    fun setTimeline(name: String, target: ScriptSpineActor, loop: Boolean) {
        queueAnimation(name, 1f, loop)
    }

    /** Plays [name] after the current animation. */
    fun queueAnimation(name: String, timeScale: Float, loop: Boolean) {
        spine.state.addAnimation(0, name, loop, 0f).timeScale = timeScale
    }
}
