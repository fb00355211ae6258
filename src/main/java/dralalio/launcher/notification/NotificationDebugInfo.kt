/*
 * Builds a plain-text report of the notifications the listener currently sees, for sharing as a
 * notification log, headed by a disclaimer string and device details. The whole report is produced
 * once, when the object is constructed, and exposed as dump. appendNotification adds one block per
 * notification and, on Oreo and later, reads ranking data into a single reused Ranking instance.
 * Each block ends with a blank line so entries stay separated.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags
import java.util.Objects

internal class NotificationDebugInfo(
    private val context: Context,
    private val listener: NotificationListener) {

    /**
     * Declared before dump so it is already initialized when dump's initializer calls
     * appendNotification; moved below dump, it would still be null during that call.
     */
    private val ranking = Ranking()

    val dump: String = run {
        var activeNotifications: Array<StatusBarNotification> = emptyArray()
        // If fetching the active notifications throws, the report still builds, with a count of 0
        // and no entries.
        try {
            activeNotifications = listener.activeNotifications
        } catch (ignored: Exception) {
        }
        StringBuilder()
            .append(context.getString(R.string.dialog_notif_log_disclaimer))
            .append('\n')
            .append("\nDevice: ")
            .append(Build.PRODUCT)
            .append("\nManufacturer: ")
            .append(Build.BRAND)
            .append("\nAndroid version: ")
            .append(Build.VERSION.SDK_INT)
            .append("\nNo. of visible notifications: ")
            .append(activeNotifications.size)
            .append('\n')
            .append('\n')
            .run {
                for (notification in activeNotifications) {
                    appendNotification(notification, this)
                }
                this
            }
            .toString()
    }

    private fun appendNotification(noti: StatusBarNotification?, text: StringBuilder) {
        // Null notifications are skipped without output. Null extras produce only a marker line,
        // without the package name.
        noti ?: return
        val n = noti.notification ?: return
        val extras = n.extras ?: run {
            text.append("extras are null\n")
            return
        }
        text.append(noti.packageName)
        val title = extras.getString(Notification.EXTRA_TITLE)
        // An empty or missing title or text is left out of the header line, so the header may be
        // just the package name.
        if (!TextUtils.isEmpty(title)) {
            text.append(" - ").append(title)
        }
        val message = extras.getCharSequence(Notification.EXTRA_TEXT)
        if (!TextUtils.isEmpty(message)) {
            text.append(" - ").append(message)
        }
        // Low priority covers both PRIORITY_LOW and PRIORITY_MIN.
        text.append('\n')
            .append("prio: ").append(n.priority)
            .append("\n")
            .append("has low priority: ").append(n.priority == Notification.PRIORITY_LOW
            || n.priority == Notification.PRIORITY_MIN).append('\n')
            .append("cat: ").append(n.category)
            .append('\n')
        // Checked for null rather than emptiness, so an empty text still yields a bare "text: "
        // line.
        if (message != null) {
            text.append("text: ").append(message).append('\n')
        }
        // Every extra is written via Objects.toString, so null values print as "null".
        for (key in extras.keySet()) {
            text.append(key)
                .append(": ")
                .append(Objects.toString(extras[key]))
                .append('\n')
        }
        val flags = n.flags
        // Each flag is tested on its own, so several names can be listed. For example, a
        // notification with FLAG_ONGOING_EVENT and FLAG_NO_CLEAR set gets both an ongoing_event
        // and a no_clear line.
        if (flags and Notification.FLAG_SHOW_LIGHTS != 0) {
            text.append("show_lights").append('\n')
        }
        if (flags and Notification.FLAG_ONGOING_EVENT != 0) {
            text.append("ongoing_event").append('\n')
        }
        if (flags and Notification.FLAG_INSISTENT != 0) {
            text.append("insistent").append('\n')
        }
        if (flags and Notification.FLAG_ONLY_ALERT_ONCE != 0) {
            text.append("only_alert_once").append('\n')
        }
        if (flags and Notification.FLAG_AUTO_CANCEL != 0) {
            text.append("auto_cancel").append('\n')
        }
        if (flags and Notification.FLAG_NO_CLEAR != 0) {
            text.append("no_clear").append('\n')
        }
        if (flags and Notification.FLAG_FOREGROUND_SERVICE != 0) {
            text.append("foreground_service").append('\n')
        }
        if (flags and Notification.FLAG_HIGH_PRIORITY != 0) {
            text.append("high_priority").append('\n')
        }
        if (flags and Notification.FLAG_LOCAL_ONLY != 0) {
            text.append("local_only").append('\n')
        }
        if (flags and Notification.FLAG_GROUP_SUMMARY != 0) {
            text.append("group_summary").append('\n')
        }
        if (SdkVersionFlags.isAtLeastOreo) {
            // Ranking values are printed only when matchesRanking returns true. The same Ranking
            // object serves every notification, so it is read right after that call.
            if (listener.matchesRanking(noti, ranking)) {
                text.append("show: ").append(ranking.canShowBadge()).append('\n')
                    .append("filter: ").append(ranking.matchesInterruptionFilter()).append('\n')
                    .append("imp. expl.: ").append(ranking.importanceExplanation).append('\n')
                val importance = ranking.importance
                // Low importance is true at or below IMPORTANCE_MIN, so importance 1 prints true
                // and IMPORTANCE_LOW (2) prints false.
                text.append("importance: ").append(importance).append('\n')
                    .append("low importance: ").append(importance <= NotificationManager.IMPORTANCE_MIN).append('\n')
                if (SdkVersionFlags.isAtLeastPie) {
                    val sentiment = ranking.userSentiment
                    text.append("sentiment: ")
                    // Sentiment values other than the three named ones are written as their raw
                    // number.
                    when (sentiment) {
                        Ranking.USER_SENTIMENT_POSITIVE -> text.append("positive")
                        Ranking.USER_SENTIMENT_NEUTRAL -> text.append("neutral")
                        Ranking.USER_SENTIMENT_NEGATIVE -> text.append("negative")
                        else -> text.append(sentiment)
                    }
                    text.append('\n')
                }
            }
        }
        text.append('\n')
    }

}
