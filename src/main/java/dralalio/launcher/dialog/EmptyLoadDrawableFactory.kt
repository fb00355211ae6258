package dralalio.launcher.dialog

// Supplies a suspend loader that always yields null.
internal object EmptyLoadDrawableFactory : () -> (suspend () -> Any?) {

    /**
     * The loader has no suspension points, so it completes immediately with null.
     */
    override fun invoke(): suspend () -> Any? =
        { null }
}
