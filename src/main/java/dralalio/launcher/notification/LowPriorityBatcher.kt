/*
 * Holds back dismissible notifications by snoozing them during a daily window, but only while a
 * feature flag and a stored preference are both on, and only on Oreo or later. A change to that
 * preference makes applyBatching run again. applyBatching either snoozes every pending dismissible
 * item until the window ends, or briefly snoozes items that are already snoozed so they come back.
 * trySnooze applies the same rule to one item at a time. scheduleWindow sets the window and posts
 * a main-thread callback that runs applyBatching when the window opens. Call release to stop
 * listening.
 */
package dralalio.launcher.notification

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.launcher.ErrorReporter
import app.launcher.FeatureFlags
import app.launcher.clearTime
import dralalio.launcher.util.SdkVersionFlags
import java.util.Calendar

internal class LowPriorityBatcher(private val listener: NotificationListener)
    : SharedPreferences.OnSharedPreferenceChangeListener {

    private var windowStart: Long = 0
    private var windowEnd: Long = 0
    private var batchingEnabled: Boolean = FeatureFlags.flags.isBatchingEnabled() &&
        preferences.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)

    init {
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    fun release() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS" -> applyBatching()
        }
    }

    private fun applyBatching() {
        batchingEnabled = FeatureFlags.flags.isBatchingEnabled() &&
            preferences.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)
        if (!SdkVersionFlags.isAtLeastOreo) {
            return
        }
        if (batchingEnabled) {
            val now = System.currentTimeMillis()
            scheduleWindow(now)
            val diff = windowEnd - now
            if (diff > 0) {
                // snooze pending notifications until the end of the scheduled window
                listener.store.getGroups().forEach { tracker ->
                    tracker.items.forEach {
                        if (it.isDismissible) {
                            listener.snoozeNotification(it.key, diff)
                        }
                    }
                }
            }
        } else {
            // unsnooze any notifications which are snoozed
            listener.snoozedNotifications.copyOf().forEach {
                // A 100 ms snooze makes each item come back almost at once.
                listener.snoozeNotification(it.key, 100)
            }
        }
    }

    private val preferences: SharedPreferences
        get() = listener.preferences

    fun trySnooze(item: NotificationItem): Boolean {
        if (batchingEnabled && SdkVersionFlags.isAtLeastOreo && item.isDismissible) {
            val now = System.currentTimeMillis()
            scheduleWindow(now)
            // Before the window opens, items are not snoozed and are shown as usual.
            if (now < windowStart) {
                return false
            }
            try {
                listener.snoozeNotification(item.key, windowEnd - now)
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
            // This returns true even when the snooze threw, because the exception is only
            // reported.
            return true
        }
        return false
    }

    private fun scheduleWindow(now: Long) {
        // A window that has not yet ended is reused, so repeated calls post no extra callbacks.
        if (windowEnd > now) {
            return
        }
        val c = Calendar.getInstance()
        if (FeatureFlags.flags.isShortWindow()) {
            // In test mode the window opens 5 seconds from now and lasts 10 seconds.
            c.add(Calendar.SECOND, 5)
            windowStart = c.timeInMillis
            c.add(Calendar.SECOND, 10)
            windowEnd = c.timeInMillis
        } else {
            // At 20:30 the window is tomorrow 10:00–19:00. At 08:00 or 12:00 it is today
            // 10:00–19:00; at 12:00 windowStart has already passed.
            if (c.get(Calendar.HOUR_OF_DAY) >= 19) {
                c.add(Calendar.DAY_OF_YEAR, 1)
            }
            c.clearTime()
            c.set(Calendar.HOUR_OF_DAY, 10)
            windowStart = c.timeInMillis
            c.set(Calendar.HOUR_OF_DAY, 19)
            windowEnd = c.timeInMillis
        }
        // re-apply batching once the window starts
        Handler(Looper.getMainLooper()).postDelayed({
            applyBatching()
        }, windowStart - now)
    }

    companion object
}
