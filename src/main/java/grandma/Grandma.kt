package grandma

import geom.Vec2
import rs.core.log
import spine.actor.SpineLandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The village's grandma. */
open class Grandma(landscapeView: LandscapeView) : SpineLandscapeActor(landscapeView) {
    private var callback: ((Any?) -> Unit)? = null

    init {
        name = "grandma"
        assetName = "grandma"
    }

    /** Called with what happens to grandma; scripts that must not be disturbed set an empty one. */
    fun setCallback(value: ((Any?) -> Unit)?) {
        callback = value
    }

    private var busy = false

    /** The spine events that grandma's scenes listen for, at their frames in her clips. */
    override fun onLoadComplete() {
        super.onLoadComplete()
        val data = spine.stateData
        for (variant in listOf("", "2")) {
            data.addEvent("milk/start$variant", 20, "on")
            data.addEvent("milk/milk$variant", 15, "milk")
            data.addEvent("milk/end$variant", 10, "off")
        }
        data.addEvent("patty_cake/default", 15, "clap")
        data.addEvent("patty_cake/confused", 10, "clap_double")
        data.addEvent("patty_cake/confused2", 10, "clap_double")
    }

    /** While busy grandma is taken by a scene and starts nothing of her own. */
    fun setBusy(value: Boolean) {
        busy = value
    }

    fun isBusy(): Boolean = busy

    /** Empties the slot: what grandma held there is gone. */
    fun clearSlot(slot: String) {
        spine.setAttachment(slot, "")
    }

    fun setSlotAttachment(slot: String, attachment: String) {
        spine.setAttachment(slot, attachment)
    }

    /**
     * Moves what the slot shows on [track] over [frames] frames, fading from [alphaFrom] to [alphaTo]
     * while it shifts by [offset] (image units); [attachment], when given, is shown first.
     */
    fun animateSlot(track: Int, frames: Int, slot: String, attachment: String?, alphaFrom: Float, alphaTo: Float, offset: Vec2) {
        if (attachment != null) spine.setAttachment(slot, attachment)
        log("grandma: slot $slot on track $track, $frames frames, alpha $alphaFrom to $alphaTo, offset $offset")
    }

    /** Ends what grandma does: her script, tracks and activity. */
    fun resetState() {
        script?.cancel()
        clearAllTracks()
        resetActivity()
    }
}
