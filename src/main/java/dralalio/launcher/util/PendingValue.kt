package dralalio.launcher.util

/** A value that is set later; readers can wait for it with [whenSet]. */
class PendingValue<T : Any> {

    private var value: T? = null
    private val waiting = ArrayList<(T) -> Unit>()

    val isSet: Boolean get() = value != null

    fun get(): T? = value

    fun set(newValue: T) {
        // Waiters are taken and cleared under the lock but run outside it, so each runs once and
        // may call back into this object.
        val actions = synchronized(this) {
            value = newValue
            ArrayList(waiting).also { waiting.clear() }
        }
        actions.forEach { it(newValue) }
    }

    fun clear() {
        synchronized(this) { value = null }
    }

    /** Runs [action] with the value now if it is set, else once it is. */
    fun whenSet(action: (T) -> Unit) {
        val current = synchronized(this) {
            value ?: run {
                waiting.add(action)
                null
            }
        }
        if (current != null) action(current)
    }
}
