/*
 * Callable that passes the timeout fixed at construction to any scrollbar callback it is invoked
 * with.
 */
package app.launcher

internal class BoundsApplier(private val timeout: Long): (ScrollbarCallback) -> Unit {

    override fun invoke(callback: ScrollbarCallback) = applyTimeout(callback)

    private fun applyTimeout(callback: ScrollbarCallback) =
        callback.setTimeout(timeout)
}
