/*
 * Deletes stored dynamic shortcuts for each package/user key on the IO dispatcher: all of them
 * when the profile was deleted; when no longer enabled, those the preference store cannot find for
 * that user; otherwise none.
 */
package dralalio.launcher.shortcut

import app.launcher.ErrorReporter
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.PackageUserKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Brings the stored shortcuts of [packages] in line with the system: those of a deleted profile, or that
 * the system no longer has, are deleted.
 */
class ShortcutSyncTask(
    private val app: AppComponent,
    private val manager: ShortcutManager,
    private val packages: List<PackageUserKey>,
    private val isNoLongerEnabled: Boolean,
    private val isProfileDeleted: Boolean
) {

    suspend fun sync() = withContext(Dispatchers.IO) {
        val dao = app.database.shortcutDao()
        for (key in packages) {
            try {
                // Rows match when shortLabel equals the key's package name and userSerial equals
                // its serial; the full dynamic list is read again for each key.
                val stored = dao.getDynamicShortcuts().filter { it.shortLabel == key.packageName && it.userSerial == key.user }
                val gone = when {
                    isProfileDeleted -> stored
                    isNoLongerEnabled -> {
                        val user = app.analytics2.getUserForSerialNumber(key.user)
                        // A serial with no user behind it drops every matching row.
                        if (user == null) stored
                        else stored.filter { app.preferenceStore2.findShortcut(key.packageName, user, it.shortcutId) == null }
                    }
                    else -> emptyList()
                }
                if (gone.isNotEmpty()) {
                    dao.deleteShortcuts(gone.map { it.id }.toIntArray())
                }
            } catch (e: Exception) {
                // A failure for one key is reported, and the loop goes on with the next key.
                ErrorReporter.recordException(e)
            }
        }
    }
}
