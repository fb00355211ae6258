package dralalio.launcher.util

import android.app.Activity
import android.os.Bundle

/**
 * A second HOME activity, disabled in the manifest. [LauncherUtil] enables it for a moment so that
 * the system no longer has a single home app and shows the default-home chooser.
 */
class FakeActivity : Activity() {
    /**
     * It never shows anything: it finishes as soon as the system starts it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
