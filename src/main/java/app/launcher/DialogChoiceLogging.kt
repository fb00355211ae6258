package app.launcher

/** Logs the user's choice in a dialog as an event named [choice]. */
fun AnalyticsUtils.logDialogChoice(choice: String) {
    // The choice itself is the event name; no parameters are sent.
    logEvent(choice)
}
