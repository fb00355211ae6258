package app.launcher

/**
 * The kind of screen (page) the launcher shows: the home list, the full app list, search, and the
 * selection, icon and preview pages opened from it.
 */
enum class PageType {
    /**
     * LocationFormatter logs these names in lower case, so renaming an entry changes the logged
     * values.
     */
    HOME,
    ALL,
    SEARCH,
    ADD_TO_FAVORITES,
    BLACKLIST,
    BLACKLIST_ADD,
    CUSTOM_ICON,
    CUSTOM_ICON_SEARCH,
    SEARCH_CUSTOM_ICONS,
    SHORTCUT_PREVIEW,
    WIDGET_PREVIEW_SECONDARY,
    WIDGET_PREVIEW_PRIMARY,

    /** The music apps shown on home while headphones are connected (settings, Features). */
    MEDIA,

    /** The leisure apps moved out of sight in focus times (settings, Features). */
    LEISURE,
    FAB_ACTION,

    /** The editor of a contextual profile's apps (Tasker / Locale plug-in). */
    CONTEXTUAL_PROFILE
}
