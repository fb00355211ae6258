package dralalio.launcher.ui

import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect

/** An app window closed back to the launcher: where its window was ([bounds]) and which app it was. */
class AppCloseRequest(val bounds: Rect, val component: ComponentName?) {

    companion object {
        /** The request in a home intent, null when the intent carries no window bounds. */
        fun fromIntent(intent: Intent): AppCloseRequest? {
            val bounds = intent.sourceBounds ?: return null
            // Bounds with no width or no height count as absent.
            if (bounds.isEmpty) return null
            // Rect(bounds) copies, so the request does not share the rectangle taken from the
            // intent.
            return AppCloseRequest(Rect(bounds), intent.component)
        }
    }
}
