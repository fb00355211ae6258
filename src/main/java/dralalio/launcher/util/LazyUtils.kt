package dralalio.launcher.util

/**
 * Without locking, a value made by create must not be read from two threads.
 */
object LazyUtils {
    // A lazy value for objects used on the main thread only.
    fun <T> create(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
}
