package events

/** The village's events: a script dispatches one, the listeners of its type hear it. */
class EventBus {
    /** An event of a [type] from a [source], with the [data] it is about. */
    open class Event(val type: String, val source: Any?, val data: Any? = null, val bubbles: Boolean = false, val sticky: Boolean = false)

    private val stickyEvents = HashMap<String, Event>()

    /** Dispatches [event]; a sticky one is kept until [removeSticky]. */
    fun post(event: Event) {
        if (event.sticky) stickyEvents[event.type] = event
        dispatch(event)
    }

    fun removeSticky(type: String) {
        stickyEvents.remove(type)
    }

    fun getSticky(type: String): Event? = stickyEvents[type]

    /** Hears the events of the types it subscribed to. */
    interface EventListener {
        fun onEvent(value: Any?)
    }

    private val listeners = HashMap<String, MutableList<(Event) -> Unit>>()
    private val eventListeners = HashMap<String, MutableList<EventListener>>()

    fun subscribe(type: String, listener: EventListener) {
        eventListeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    /** Removes [listener] from every type. */
    fun unsubscribe(listener: EventListener) {
        for (list in eventListeners.values) list.remove(listener)
    }

    fun subscribe(type: String, listener: (Event) -> Unit) {
        listeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    fun unsubscribe(type: String, listener: (Event) -> Unit) {
        listeners[type]?.remove(listener)
    }

    fun dispatch(event: Event) {
        for (listener in listeners[event.type].orEmpty().toList()) listener(event)
        for (listener in eventListeners[event.type].orEmpty().toList()) listener.onEvent(event)
    }
}
