package village.dog

import rs.core.log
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
}
