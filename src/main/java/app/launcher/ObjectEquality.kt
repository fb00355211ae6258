package app.launcher

/**
 * Null-safe equality of two objects.
 */
object ObjectEquality {
    /**
     * The identity check also makes two nulls equal; otherwise a's equals decides.
     */
    fun isEqual(a: Any?, b: Any?): Boolean = a === b || (a != null && a == b)
}
