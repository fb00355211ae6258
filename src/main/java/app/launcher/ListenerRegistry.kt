package app.launcher

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The listeners of the launcher's lifecycle and clock events ([ScrollbarCallback]); the one who
 * owns the events hands each of them to every listener.
 */
open class ListenerRegistry {
    private val listeners = CopyOnWriteArrayList<ScrollbarCallback>()

    fun addListener(listener: ScrollbarCallback) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: ScrollbarCallback) {
        listeners.remove(listener)
    }

    fun notifyListeners(event: (ScrollbarCallback) -> Unit) {
        for (listener in listeners) event(listener)
    }
}
