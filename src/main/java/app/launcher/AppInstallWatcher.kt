/*
 * Works out which launcher items must change by comparing the activities currently reported with
 * the app records stored in the database, and applies the result once on construction. A coroutine
 * started on the host builds an AppsChangeSet on the Default dispatcher, then passes the retry
 * flag and each non-empty key set to the ShortcutCallback. Changes are applied in a fixed order:
 * remove, disable, add, hide. Each one is joined before the next starts.
 */
package app.launcher

import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.util.AppFlagUtils
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.UniqueArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppInstallWatcher(
    private val host: CoreComponent, val listenerValue: ShortcutCallback
) {
    /**
     * Only insertReplace holds keys of activities that exist now, so it never shares a key with
     * remove, disable or hide, which come only from records with no matching activity.
     */
    class AppsChangeSet(
        val insertReplace: HashSet<AppKey>,
        val remove: HashSet<AppKey>,
        val disable: HashSet<AppKey>,
        val hide: HashSet<AppKey>,
        val needsRetry: Boolean
    )

    companion object {
        /**
         * Converts each key with toItemKey, in the iteration order of the collection, because
         * handleChange takes ItemKey lists.
         */
        fun toKeySet(keys: Collection<AppKey>): UniqueArrayList<ItemKey> {
            val keySet = UniqueArrayList<ItemKey>()
            for (key in keys) {
                keySet.add(key.toItemKey())
            }
            return keySet
        }
    }

    /** The comparison, until the changes it found are stored and in the model. */
    val pass: Job

    init {
        // Assigned once in init, so the comparison starts as soon as the watcher is built, and
        // callers can join pass to wait for it.
        pass = host.launch {
            val list = withContext(Dispatchers.Default) {
                buildChangeSet()
            }
            // The retry flag is handed over before any change is applied, including when every set
            // is empty.
            listenerValue.setIgnoreAvailable(list.needsRetry)
            // handleChange may return null, in which case ?.join skips the wait and the next
            // action starts at once.
            if (!list.remove.isEmpty()) listenerValue.handleChange(
                toKeySet(list.remove), ShortcutCallback.ChangeAction.REMOVE_DELETE
            )?.join()
            if (!list.disable.isEmpty()) listenerValue.handleChange(
                toKeySet(list.disable), ShortcutCallback.ChangeAction.REMOVE_DISABLE
            )?.join()
            if (!list.insertReplace.isEmpty()) listenerValue.handleChange(
                toKeySet(list.insertReplace), ShortcutCallback.ChangeAction.ADD
            )?.join()
            if (!list.hide.isEmpty()) listenerValue.handleChange(
                toKeySet(list.hide), ShortcutCallback.ChangeAction.REMOVE_HIDE
            )?.join()
        }
    }

    /**
     * Reads the database and the package manager, so it is called only from the Default dispatcher
     * in init.
     */
    private fun buildChangeSet(): AppsChangeSet {
        val context = host.context
        val packageManager = context.packageManager
        val externalStorageMounted = LauncherUtil.isExternalStorageMounted(context)
        val currentState: Long = SystemStateTracker.currentState(host)
        val records = host.database.appRecordDao().getAll()
        val userManager = host.analytics2
        val profiles = listenerValue.getActivitiesForPackage(null)
        val apps = HashMap<AppKey, LauncherActivityInfo>(profiles.size)
        val quietState = userManager.createQuietModeState()
        val insertReplace = HashSet<AppKey>()
        val toRemove = HashSet<AppKey>()
        val toDisable = HashSet<AppKey>()
        val toHide = HashSet<AppKey>()
        val now = System.currentTimeMillis()
        // Missing records are hidden after 3 days or removed after 14 days, depending on their flags
        val hideBefore = now - 259200000
        val removeBefore = now - 1209600000
        // Every current activity starts out as a candidate for ADD, and only records proven up to
        // date take it out again.
        for (activityInfo in profiles) {
            val key = AppKey(userManager, activityInfo)
            insertReplace.add(key)
            apps[key] = activityInfo
        }
        var retry = false
        for (rec in records) {
            val packageName = rec.packageName
            val key = AppKey(packageName, rec.className, rec.user)
            val activityInfo = apps[key]
            if (activityInfo == null) {
                // The checks run in order, so a record with both the 0x100 and 0x200 bits can only
                // be hidden, never removed, and a record with none of these bits is disabled at
                // once. For example, with now = 1,000,000,000,000, a record with the 0x100 bit
                // last seen at 999,800,000,000 is later than hideBefore (999,740,800,000), so it
                // is left alone.
                if ((rec.flags and 2) == 2 && !externalStorageMounted) {
                    // With flag bit 2 set and external storage not mounted, the record is left
                    // unchanged and only the retry flag is set.
                    retry = true
                } else if ((rec.flags and 0x100) == 0x100) {
                    if (hideBefore > rec.lastSeen) toHide.add(key)
                } else if ((rec.flags and 0x200) == 0x200) {
                    if (removeBefore > rec.lastSeen) toRemove.add(key)
                } else {
                    toDisable.add(key)
                }
            } else {
                // The activity is skipped only if the version code, the state time, the quiet mode
                // (bit 0x400) and the system-app status (bit 0x80) all match. Any mismatch keeps
                // it in insertReplace.
                if (rec.versionCode == LauncherUtil.getVersionCode(
                        packageManager, packageName
                    ) && currentState <= rec.updatedAt && (quietState.isQuietMode(
                        activityInfo.user
                    ) == ((rec.flags and 0x400) == 0x400)) && (AppFlagUtils.isSystemApp(
                        activityInfo.applicationInfo
                    ) == ((rec.flags and 0x80) == 0x80))
                ) {
                    insertReplace.remove(key)
                }
            }
        }
        val dbgMsg = "CheckAppsChangedTask: insertReplace=" + insertReplace + " disable=" + toDisable + " hide=" + toHide + " remove=" + toRemove
        return AppsChangeSet(insertReplace, toRemove, toDisable, toHide, retry)
    }
}
