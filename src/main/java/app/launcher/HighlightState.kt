package app.launcher

/**
 * How a search result is highlighted: not at all, as the result the enter key opens, as a recently
 * installed app, or as a hidden app.
 */
enum class HighlightState {
    /**
     * No highlight at all: the plain result row.
     */
    SE_HI_NONE,
    SE_HI_OPEN_HOTKEY,
    SE_HI_RECENTLY_INSTALLED,
    SE_HI_HIDDEN
}
