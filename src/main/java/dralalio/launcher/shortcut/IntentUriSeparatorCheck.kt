package dralalio.launcher.shortcut

import android.content.Intent
import dralalio.launcher.util.EntityException

/**
 * Converts an [Intent] to its URI string, rejecting results that contain a newline.
 */
internal object IntentUriSeparatorCheck : (Intent) -> CharSequence {
    override fun invoke(intent: Intent): CharSequence {
        return intent.toUri(0).apply {
            // The check runs on the converted URI string, since that string, not the Intent, is
            // what must stay free of newlines.
            if (contains("\n")) throw EntityException("intent contains separator")
        }
    }
}
