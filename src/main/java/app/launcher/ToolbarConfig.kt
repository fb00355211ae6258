package app.launcher

/**
 * Holds the toolbar text, whether it is editable, and an optional header position.
 */
data class ToolbarConfig(val text: CharSequence?, val editable: Boolean = false, val headerPosition: Int? = null) {

    override fun toString(): String {
        return "ToolbarState(text=$text, editable=$editable, headerPosition=$headerPosition)"
    }
}
