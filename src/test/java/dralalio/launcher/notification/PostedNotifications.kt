/*
 * Plays the system side of notifications in tests. It opens home with dots on, creates and
 * connects the launcher's notification listener, and feeds it posted and removed notifications.
 * The rankings sent with them are built by reflection. connectListener must come before post or
 * remove, since both use the listener without a null check. The importance given to post is kept
 * by notification key and read back when the ranking is built.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager as SystemNotificationManager
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** What the system does for the notification tests: binds the listener, posts and removes notifications. */
class PostedNotifications {

    /**
     * Null until connectListener runs, and null again after disconnect.
     */
    var listener: NotificationListener? = null
        private set

    /** Home with notification dots on, showing the list of all apps. */
    fun openAllAppsWithDots(): HomeActivity {
        val activity = startHome()
        activity.appComponent.preferences.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true).commit()
        tap(activity.findViewById(R.id.large_fab))
        // Waits until the list shows more than one row before returning.
        waitUntil { homeList(activity).childCount > 1 }
        return activity
    }

    /** The system binds the listener and connects it. */
    fun connectListener(): NotificationListener =
        Robolectric.setupService(NotificationListener::class.java).also {
            // Called by hand, as the system would do after binding.
            it.onListenerConnected()
            listener = it
        }

    fun disconnect() {
        listener?.onListenerDisconnected()
        listener = null
    }

    /** Posts a notification of [pkg] as the system does, ranked with [importance]. */
    fun post(pkg: String, id: Int, title: String, text: String,
             importance: Int = SystemNotificationManager.IMPORTANCE_DEFAULT,
             build: Notification.Builder.() -> Unit = {}): StatusBarNotification {
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title)
            .setContentText(text)
            .apply(build)
            .build()
        // The uid is derived from the id: id 7 gives uid 10007. Package and op package are both
        // pkg, and there is no tag.
        val sbn = StatusBarNotification(pkg, pkg, id, null, 10_000 + id, 0, notification,
            Process.myUserHandle(), null, System.currentTimeMillis())
        // Stored before posting, so rankings can find this notification's importance by its key.
        importances[sbn.key] = importance
        // The ranking map sent with the post holds only this notification.
        listener!!.onNotificationPosted(sbn, rankings(sbn))
        return sbn
    }

    fun remove(sbn: StatusBarNotification) {
        // Removal is sent with an empty ranking map.
        listener!!.onNotificationRemoved(sbn, rankings())
    }

    private val importances = HashMap<String, Int>()

    /** The ranking the system gives the notifications: their importance, badges allowed. */
    fun rankings(vararg posted: StatusBarNotification): RankingMap {
        val list = posted.map { sbn ->
            Ranking().also {
                ReflectionHelpers.setField(it, "mKey", sbn.key)
                // A key with no stored importance falls back to the default importance.
                ReflectionHelpers.setField(it, "mImportance", importances[sbn.key] ?: SystemNotificationManager.IMPORTANCE_DEFAULT)
                // Badges are always allowed and the interruption filter is always matched, so
                // importance is the ranking field a test varies.
                ReflectionHelpers.setField(it, "mShowBadge", true)
                ReflectionHelpers.setField(it, "mMatchesInterruptionFilter", true)
                ReflectionHelpers.setField(it, "mChannel",
                    NotificationChannel(CHANNEL, "Messages", SystemNotificationManager.IMPORTANCE_DEFAULT))
            }
        }
        // RankingMap's constructor that takes an array of Ranking is called through reflection.
        return ReflectionHelpers.callConstructor(RankingMap::class.java,
            ClassParameter.from(Array<Ranking>::class.java, list.toTypedArray()))
    }

    /** The row of the home list that shows [text] also names [app]. */
    fun shownUnder(activity: HomeActivity, app: String, text: String): Boolean {
        // Finds the row by the notification text, then requires the app's name among that row's
        // texts.
        val row = rowWithText(activity, text) ?: return false
        return app in texts(row)
    }

    private companion object {
        const val CHANNEL = "messages"
    }
}
