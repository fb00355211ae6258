package dralalio.launcher.core

import android.os.UserHandle
import app.launcher.UserManager2

/** Makes the labels of items: those of another user (a work profile) carry the system's badge. */
class Labels(private val users: UserManager2) {

    /**
     * The label goes through toString(), so any spans on [label] are lost.
     */
    fun createLabel(label: CharSequence, user: UserHandle): CharSequence = users.getBadgedLabel(label.toString(), user)
}
