package dralalio.launcher.util

/** What the device's Android version supports. */
object Platform {
    /** Icon shapes need adaptive icons (Android 8.0). */
    val SUPPORTS_ICON_SHAPE: Boolean = SdkVersionFlags.isAtLeastOreo
}
