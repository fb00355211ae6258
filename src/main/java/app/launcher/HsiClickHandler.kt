package app.launcher

/** A home list row (home screen item) that handles the taps on it itself */
interface HsiClickHandler {
    /** The item the row shows; null for a row without one. */
    val cell: ItemInfo? get() = null

    /** The row's offsets on the home screen, in pixels. */
    val horizontalOffset: Int get() = 0

    /**
     * Like the horizontal offset, this is 0 unless a row overrides it.
     */
    val verticalOffset: Int get() = 0

    /** The home section the row belongs to; null when it is in none. */
    val sectionType: HomeSectionType? get() = null
}
