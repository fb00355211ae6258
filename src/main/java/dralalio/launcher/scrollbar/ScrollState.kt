package dralalio.launcher.scrollbar

/**
 * The scroll state the scrollbar tracks for the list: at rest, scrolled, or a scroll that was blocked.
 */
enum class ScrollState {
    IDLE,
    SCROLLED,
    BLOCKED_SCROLL
}
