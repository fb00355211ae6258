/*
 * Snapshots the ranking fields the system reports for one status-bar notification, so two
 * snapshots can be compared to tell whether the ranking changed. Each field is read only on
 * platform versions that expose it, and otherwise takes a fixed default. On older releases,
 * importance is instead derived from the notification's legacy priority. equals and hashCode use
 * the same fields, but count smart replies and actions only by size.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import dralalio.launcher.util.SdkVersionFlags

class NotificationRankingInfo(notification: StatusBarNotification, ranking: NotificationListenerService.Ranking) {
    val importance: Int
    /**
     * Before Oreo the ranking has no badge flag, so badges default to allowed.
     */
    val canShowBadge = if (SdkVersionFlags.isAtLeastOreo) {
        ranking.canShowBadge()
    } else {
        true
    }
    val suspended = if (SdkVersionFlags.isAtLeastPie) {
        ranking.isSuspended
    } else {
        false
    }
    private val matchesFilter = ranking.matchesInterruptionFilter()
    val channelId = if (SdkVersionFlags.isAtLeastOreo) {
        ranking.channel.id
    } else {
        null
    }
    val parentChannelId = if (!SdkVersionFlags.isAtLeastAndroid11) {
        null
    } else {
        ranking.channel.parentChannelId
    }
    private val channelName = if (SdkVersionFlags.isAtLeastOreo) {
        ranking.channel.name
    } else {
        null
    }
    private val userSetImportance = if (!SdkVersionFlags.isAtLeastAndroid10) {
        false
    } else {
        ranking.channel.hasUserSetImportance()
    }
    private val userSentiment = if (SdkVersionFlags.isAtLeastPie) {
        ranking.userSentiment
    } else {
        null
    }
    /**
     * Null lists, and every release below Android 10, become empty lists, so equals and hashCode
     * can compare sizes without null checks.
     */
    val smartReplies = (if (SdkVersionFlags.isAtLeastAndroid10) ranking.smartReplies else null) ?: emptyList<CharSequence>()
    val smartActions = (if (SdkVersionFlags.isAtLeastAndroid10) ranking.smartActions else null) ?: emptyList<Notification.Action>()

    init {
        when (SdkVersionFlags.isAtLeastOreo) {
            true -> this.importance = ranking.importance
            // Example: a notification with priority 1 on a pre-Oreo device gets importance 4.
            false -> this.importance = importanceFromPriority(notification.notification.priority)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NotificationRankingInfo) {
            return false
        }
        val o = other
        // Only sizes are compared, so replacing one smart reply with another leaves two snapshots
        // equal.
        if (smartActions.size != o.smartActions.size) {
            return false
        }
        if (smartReplies.size != o.smartReplies.size) {
            return false
        }
        if (canShowBadge != o.canShowBadge) {
            return false
        }
        if (suspended != o.suspended) {
            return false
        }
        if (matchesFilter != o.matchesFilter) {
            return false
        }
        if (channelId != o.channelId) {
            return false
        }
        if (parentChannelId != o.parentChannelId) {
            return false
        }
        if (channelName != o.channelName) {
            return false
        }
        if (userSetImportance != o.userSetImportance) {
            return false
        }
        if (userSentiment != o.userSentiment) {
            return false
        }
        return if (importance != o.importance) false else true
    }

    override fun hashCode(): Int {
        // Null fields hash as 0, and userSentiment, an Int, is added as is.
        return (((((((((canShowBadge.hashCode() * 31 + suspended.hashCode()) * 31 + matchesFilter.hashCode()) * 31 + (channelId?.hashCode()
            ?: 0)) * 31 + (parentChannelId?.hashCode()
            ?: 0)) * 31 + (channelName?.hashCode()
            ?: 0)) * 31 + userSetImportance.hashCode()) * 31 + (userSentiment
            ?: 0)) * 31 + smartReplies.size) * 31 + smartActions.size) * 31 + importance
    }

    companion object {
        // Maps a legacy notification priority to a channel importance level.
        fun importanceFromPriority(priority: Int): Int {
            // Priority -1 gives 2, 0 gives 3, 1 and 2 give 4, and any other value, such as -2,
            // gives 1, in line with the platform's low, default and high levels.
            return when (priority) {
                -1 -> 2
                0 -> 3
                1, 2 -> 4
                else -> 1
            }
        }

    }
}
