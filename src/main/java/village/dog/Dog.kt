package village.dog

import location.Location
import rs.core.log
import village.VillageLandscape
import kotlin.math.abs
import spine.actor.SpineLandscapeActor
import village.arena.Destination
import village.arena.Pose
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The village's dog. */
class Dog(landscapeView: LandscapeView) : SpineLandscapeActor(landscapeView) {
    /** What the dog holds in its mouth. */
    enum class MouthItem {
        NONE,
        BONE
    }

    private var mouthItem = MouthItem.NONE
    private var destination: Destination? = null
    private var headAllowed = true
    var pose = Pose.STAND

    init {
        name = "dog"
        assetName = "dog"
    }

    fun getMouthItem(): MouthItem = mouthItem

    fun setMouthItem(value: MouthItem) {
        if (mouthItem == value) return
        mouthItem = value
        log("dog: mouth item $value")
    }

    /** Where the dog heads for; null: it stays where it is. */
    fun getDestination(): Destination? = destination

    fun setDestination(value: Destination?) {
        destination = value
        log("dog: destination $value")
    }

    fun isHeadAllowed(): Boolean = headAllowed

    /** Whether the dog may turn its head by itself. */
    fun setHeadAllowed(value: Boolean) {
        headAllowed = value
    }

    /** The depth of the ground under the dog. */
    fun getGroundZ(): Float = worldZ

    private var animationOverride = ""

    /** The dog stands again. */
    fun resetPose() {
        pose = Pose.STAND
    }

    /** A clip the dog plays instead of its own ones; empty: none. */
    fun setAnimationOverride(name: String) {
        animationOverride = name
    }

    /** Shows or hides the sausage the dog carries (its "sausage" slot). */
    fun setSausageVisible(value: Boolean) {
        spine.setAttachment("sausage", if (value) "sausage" else "")
    }

    /** The kind of ground the dog stands on: the place of the village nearest to it along x. */
    fun locationId(): Location.Terrain =
        Location.Terrain.entries.filter { it != Location.Terrain.UNDEFINED }.minBy { abs((landscape as VillageLandscape).village().locations.forTerrain(it).position().data()[0] - worldX) }
}
