// Stand-in for the landscape engine's signal (rs.core.event): a list of listeners called on dispatch.
package rs.core.event

/**
 * Dispatch calls a copy of the listener list in order, removing each once-listener before calling
 * it.
 */
class Signal<T> {
    private val listeners = ArrayList<(T) -> Unit>()
    private val onceListeners = HashSet<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun addListener(listener: (T) -> Unit) = add(listener)

    fun once(listener: (T) -> Unit) {
        listeners.add(listener)
        onceListeners.add(listener)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
        onceListeners.remove(listener)
    }

    fun removeListener(listener: (T) -> Unit) = remove(listener)

    fun removeAll() {
        listeners.clear()
        onceListeners.clear()
    }

    fun dispatch(value: T) {
        for (listener in listeners.toList()) {
            if (onceListeners.remove(listener)) listeners.remove(listener)
            listener(value)
        }
    }
}
