package app.launcher

/**
 * The view types of the rows of the details dialog; the adapter uses the ordinal as view type.
 */
enum class ItemViewType {
    /**
     * The adapter uses the ordinal as the view type, so reordering entries changes the view types.
     */
    DVT_DEFAULT,
    DVT_DIVIDER,
    DVT_SECONDARY_TEXT,
    DVT_MORE,
    DVT_SWITCH
}
