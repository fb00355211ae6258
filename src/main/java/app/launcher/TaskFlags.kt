package app.launcher

import android.content.Intent

/**
 * Adds the flags for an activity started from the launcher: in its own task (when [newTask]),
 * brought to front as it was left, optionally kept out of the recents.
 */
fun Intent.addTaskFlags(newTask: Boolean = true, excludeFromRecents: Boolean = false): Intent {
    if (newTask) {
        // With newTask = false neither of these flags is added, so at most EXCLUDE_FROM_RECENTS is
        // set.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }
    if (excludeFromRecents) {
        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    }
    // The intent is changed in place and returned for chaining.
    return this
}
