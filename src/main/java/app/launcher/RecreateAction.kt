package app.launcher

/** What the home activity is asked to do again after a setting changed. */
enum class RecreateAction {
    /** Recreate the home activity in place (theme, font or icon size changed). */
    RECREATE_HOME_ACTIVITY,

    /** Restart the home activity from scratch. */
    RESTART
}
