package yo.nativeland.village.interactions

/** The interaction between village characters going on now, if any. */
class Interactions {
    var currentInteraction: Any? = null
}
