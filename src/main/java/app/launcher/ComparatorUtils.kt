package app.launcher

/** Comparisons for sorting list items. */
object ComparatorUtils {
    /**
     * Negative, zero or positive as a sorts before, with or after b.
     */
    fun <T : Comparable<T>> compare(a: T, b: T): Int = a.compareTo(b)
}
