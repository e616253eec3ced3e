package timeline

/** Tells the village's listeners what the characters' animations do, e.g. a dog barking. */
class AnimationObserver {
    class Event(val type: String, val source: Any?)

    private val listeners = ArrayList<(Event) -> Unit>()

    fun addListener(listener: (Event) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Event) -> Unit) {
        listeners.remove(listener)
    }

    /** Tells the listeners that the animation state [type] (e.g. grandpa's "fishing_sleep") has stopped. */
    fun stop(type: String) {
        emitEvent(Event("stop", type))
    }

    fun emitEvent(event: Event) {
        for (listener in listeners.toList()) listener(event)
    }
}
