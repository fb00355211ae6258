package app.launcher

/**
 * Outcome of a runtime permission request.
 */
enum class PermissionState {
    /**
     * requestPermission returns this at once, without asking, when the permission is held.
     */
    GRANTED,
    // Denied, but the system will still show the request again
    DENIED_ONCE,
    // Denied with "don't ask again" (or before Android 6): only the app settings can grant it
    DENIED_FOREVER
}
