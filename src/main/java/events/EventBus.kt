package events

/** The village's events: a script dispatches one, the listeners of its type hear it. */
class EventBus {
    /** An event of a [type] from a [source], with the [data] it is about. */
    open class Event(val type: String, val source: Any?, val data: Any? = null, val bubbles: Boolean = false)

    private val listeners = HashMap<String, MutableList<(Event) -> Unit>>()

    fun subscribe(type: String, listener: (Event) -> Unit) {
        listeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    fun unsubscribe(type: String, listener: (Event) -> Unit) {
        listeners[type]?.remove(listener)
    }

    fun dispatch(event: Event) {
        for (listener in listeners[event.type].orEmpty().toList()) listener(event)
    }
}
