package app.launcher

/** Small list helpers. */
object CollectionUtils {

    /**
     * A shared empty list that cannot be added to.
     */
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    /** [first] followed by [second]. */
    fun <T> concat(first: List<T>, second: List<T>): List<T> = first + second
}
