package events

/** The village's events: a script dispatches one, the listeners of its type hear it. */
class EventBus {
    /** An event of a [type] from an [actor] (its source), with the [data] it is about. */
    open class Event(val type: String, val actor: Any?, val data: Any? = null, val isCaptureAllowed: Boolean = false, val sticky: Boolean = false) {
        fun getName(): String = type
    }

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

    private val listeners = HashMap<String, MutableList<(Event) -> Unit>>()

    /** Hears the events of the types it subscribed to. */
    interface Listener<T> {
        fun onEvent(event: T)
    }

    /** A listener that takes any event and checks it itself. */
    interface EventListener : Listener<Any?>

    private val objectListeners = HashMap<String, MutableList<Listener<*>>>()
    private val states = HashSet<String>()

    fun subscribe(type: String, listener: Listener<*>) {
        objectListeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    fun unsubscribe(type: String, listener: Listener<*>) {
        objectListeners[type]?.remove(listener)
    }

    /** Takes [listener] off every type. */
    fun unsubscribe(listener: Listener<*>) {
        for (list in objectListeners.values) list.remove(listener)
    }

    /**
     * Whether the village is in the state [state] now (a story flag such as "fishing"): an event of
     * its name that appears (one that allows capture, such as a script's AppearEvent) puts it on, [setState] off.
     */
    fun contains(state: String): Boolean = states.contains(state)

    /** The state [state] has changed: what it was is over (grandpa's fishing at its end). */
    fun setState(state: String) {
        states.remove(state)
    }

    fun subscribe(type: String, listener: (Event) -> Unit) {
        listeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    fun unsubscribe(type: String, listener: (Event) -> Unit) {
        listeners[type]?.remove(listener)
    }

    fun dispatch(event: Event) {
        if (event.isCaptureAllowed) states.add(event.type)
        for (listener in listeners[event.type].orEmpty().toList()) listener(event)
        @Suppress("UNCHECKED_CAST")
        for (listener in objectListeners[event.type].orEmpty().toList()) (listener as Listener<Event>).onEvent(event)
    }
}
