package app.launcher

/**
 * The actions posted to the home activity (status bar, system UI, scrolling and settings requests).
 */
enum class StatusBarAction {
    HIDE_STATUS_BAR,
    PEEK_STATUS_BAR,
    /**
     * SYSTEM_UI_ON/OFF and DISALLOW_INTERCEPT_ON/OFF come in pairs: one value sets a state and the
     * other clears it.
     */
    SYSTEM_UI_ON,
    SYSTEM_UI_OFF,
    SCROLL_TO_TOP,
    SMOOTH_SCROLL_TO_TOP,
    SCROLL_TO_START,
    SCROLL_TO_ITEM_INFO,
    SCROLL_CANCEL,
    SCROLL_RECYCLER_VIEW_CANCEL,
    END_DRAG,
    INVALIDATE_RECYCLER,
    CLEAR_PENDING,
    DISALLOW_INTERCEPT_ON,
    DISALLOW_INTERCEPT_OFF,
    OPEN_SETTINGS,
    LAUNCH_SETTINGS
}
