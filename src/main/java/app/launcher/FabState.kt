package app.launcher

/**
 * Equality covers both fields, so changing either one gives a new state.
 */
data class FabState(val image: FabImage?, val blendInWithBackground: Boolean) {
    /** The icon the button shows. */
    val icon: FabImage? get() = image
}
