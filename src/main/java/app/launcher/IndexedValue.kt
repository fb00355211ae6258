package app.launcher

/**
 * A value with its index in a collection.
 *
 * @property index the index of the value in its collection.
 * @property value the value.
 */
data class IndexedValue<T>(val index: Int, val value: T)
