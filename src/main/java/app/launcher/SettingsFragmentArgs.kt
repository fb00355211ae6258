package app.launcher

import android.content.Intent
import android.os.Bundle

private const val EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key"
private const val EXTRA_SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args"

/** Asks the system settings to scroll to and highlight the entry [key] (a preference key or component) */
fun Intent.withSettingsFragment(key: String? = null): Intent {
    // With a null key the intent is returned unchanged.
    if (key != null) {
        putExtra(EXTRA_FRAGMENT_ARG_KEY, key)
        // The key goes both as a plain extra and inside the args bundle.
        putExtra(EXTRA_SHOW_FRAGMENT_ARGS, Bundle().apply { putString(EXTRA_FRAGMENT_ARG_KEY, key) })
    }
    return this
}

@JvmName("settingsFragmentIntent")
fun withSettingsFragment(intent: Intent, key: String?): Intent = intent.withSettingsFragment(key)
