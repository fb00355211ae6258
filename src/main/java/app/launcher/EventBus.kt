package app.launcher

/**
 * Hands events posted by the launcher's screens to the listeners subscribed at that moment. A sticky
 * event is also kept (the last one of its class) and handed to listeners that subscribe later.
 */
class EventBus {
    private val listeners = ArrayList<(Any) -> Unit>()
    private val stickyEvents = LinkedHashMap<Class<*>, Any>()

    fun observe(listener: (Any) -> Unit) {
        listeners += listener
        // Copies are walked, so a listener may subscribe or post during the loop. New listeners
        // get the sticky events in the order they were first posted.
        stickyEvents.values.toList().forEach(listener)
    }

    fun post(event: Any, sticky: Boolean = false) {
        if (sticky) {
            // Keyed by exact class: a newer sticky event replaces the older one and keeps its
            // place.
            stickyEvents[event.javaClass] = event
        }
        listeners.toList().forEach { it(event) }
    }
}
