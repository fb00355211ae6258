package app.launcher

/** Comparisons for sorting list items. */
object ComparatorUtils {
    fun compare(a: Long, b: Long): Int = a.compareTo(b)
}
