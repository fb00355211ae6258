/*
 * Stateless callable that forwards each scrollbar callback it receives to that callback's onStop.
 */
package app.launcher

internal object OnStopCaller: (ScrollbarCallback) -> Unit {

    override fun invoke(callback: ScrollbarCallback) = stopItem(callback)

    private fun stopItem(callback: ScrollbarCallback) =
        callback.onStop()
}
