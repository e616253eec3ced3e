package events

/** The village's events: a script dispatches one, every listener for its type hears it. */
class EventBus {
    /** [data]: what the event is about; [bubbles]: also heard by the listeners of every type. */
    open class Event(val type: String, val source: Any?, val data: Any? = null, val bubbles: Boolean = false)

    private val listeners = HashMap<String, MutableList<(Event) -> Unit>>()
    private val allListeners = ArrayList<(Event) -> Unit>()

    fun subscribe(type: String, listener: (Event) -> Unit) {
        listeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    fun subscribeAll(listener: (Event) -> Unit) {
        allListeners.add(listener)
    }

    fun unsubscribe(type: String, listener: (Event) -> Unit) {
        listeners[type]?.remove(listener)
    }

    fun dispatch(event: Event) {
        for (listener in listeners[event.type].orEmpty().toList()) listener(event)
        for (listener in allListeners.toList()) listener(event)
    }
}
