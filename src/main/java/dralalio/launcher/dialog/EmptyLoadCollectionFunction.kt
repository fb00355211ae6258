/*
 * Unwraps a single-element collection result and hands that element to an optional callback.
 */
package dralalio.launcher.dialog

internal class EmptyLoadCollectionFunction<GraphicsConsumer>(
    private val callback: ((GraphicsConsumer) -> Unit)?
) : (Collection<GraphicsConsumer>) -> Unit {

    override fun invoke(collection: Collection<GraphicsConsumer>) {
        handleResult(collection)
    }

    fun handleResult(result: Collection<GraphicsConsumer>) {
        // Throws IllegalArgumentException for empty or multi-element results, before the callback
        // runs.
        require(result.size == 1)
        callback?.invoke(result.single())
    }
}
