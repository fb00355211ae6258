/*
 * Serves as a reusable function value that does nothing when invoked.
 */
package app.launcher

internal object EmptyAction : () -> Unit {

    override fun invoke() {
        // Do nothing
    }
}
