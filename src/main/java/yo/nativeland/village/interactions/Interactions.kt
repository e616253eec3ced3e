package yo.nativeland.village.interactions

import app.telletra.KnittingActivity

/** The interaction between village characters going on now, if any. */
class Interactions {
    var currentInteraction: Any? = null

    /** Grandma offers [knitting] to the village: the cat may join it. */
    fun start(knitting: KnittingActivity) {
        currentInteraction = InteractionGrandmaCatKnit(knitting)
    }
}
