package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager as SystemNotificationManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.TextView
import androidx.core.app.RemoteActionCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.IconCompat
import app.launcher.AppListAdapter2.ActionsNotificationViewHolder
import app.launcher.AppListAdapter2.DetailViewHolder
import app.launcher.PackageUser
import com.google.android.material.chip.Chip
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags

/**
 * One posted notification as the launcher sees it: the [StatusBarNotification], its ranking and the
 * smart actions found for it. Items are equal when they stand for the same notification key.
 */
class NotificationItem(
    val context: Context,
    val sbn: StatusBarNotification,
    val ranking: NotificationRankingInfo,
    /** Actions suggested for the notification's text (see [ReplySuggester]). */
    val actions: List<NotificationAction> = emptyList(),
) {
    /** Smart replies and smart actions the system attached to the notification. */
    class Channel(val choices: List<CharSequence>, val actions: List<RemoteActionCompat>)

    val notification: Notification = sbn.notification
    val key: String = sbn.key
    val notificationHelper: PackageUser = PackageUser(sbn)
    /**
     * An absent extras bundle becomes an empty one, so later reads need no null checks.
     */
    val extras: Bundle = notification.extras ?: Bundle()
    val template: String? = extras.getString(Notification.EXTRA_TEMPLATE)
    val group: String? = notification.group
    val `when`: Long = notification.`when`
    val accentColor: Int = notification.color
    val isConversation: Boolean = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)

    /** A group summary: it stands for the notifications of its group. */
    val isGrouped: Boolean = notification.flags and Notification.FLAG_GROUP_SUMMARY != 0

    /**
     * The JVM name keeps this getter from clashing with the isClearable() function below, which
     * has the same signature.
     */
    @get:JvmName("isClearableValue")
    val isClearable: Boolean = sbn.isClearable

    /** The user may dismiss or snooze it: clearable and not ongoing. */
    val isDismissible: Boolean = sbn.isClearable && notification.flags and Notification.FLAG_ONGOING_EVENT == 0

    /**
     * The JVM name keeps this getter from clashing with isMedia(). A media session extra marks
     * media even without one of the two media templates.
     */
    @get:JvmName("isMediaValue")
    val isMedia: Boolean = template == Notification.MediaStyle::class.java.name ||
        template == Notification.DecoratedMediaCustomViewStyle::class.java.name ||
        extras.containsKey(Notification.EXTRA_MEDIA_SESSION)

    /**
     * True for IMPORTANCE_HIGH and above.
     */
    val isMaxPriority: Boolean = ranking.importance >= SystemNotificationManager.IMPORTANCE_HIGH

    /** Worth a dot on the app: it may show a badge and interrupts at least by default. */
    val isHighPriority: Boolean
        get() = hasPriority() && ranking.canShowBadge && ranking.importance >= SystemNotificationManager.IMPORTANCE_DEFAULT

    /**
     * Lazy, so the icon conversions in smartActions() run at most once per item. The ranking is
     * fixed for the item's lifetime.
     */
    val channel: Channel by lazy { Channel(ranking.smartReplies, smartActions()) }

    val content: NotificationContent by lazy { NotificationContent(this) }

    val styler: NotificationStyler by lazy { NotificationStyler(this) }

    /**
     * Volatile, so a write is seen by readers on other threads. createSummaryItem copies it into
     * the new item.
     */
    @Volatile
    private var dismissed = false

    fun isClearable(): Boolean = isClearable

    fun isMedia(): Boolean = isMedia

    /** Shown in lists: not suspended and at least of low importance. */
    fun hasPriority(): Boolean = !ranking.suspended && ranking.importance >= SystemNotificationManager.IMPORTANCE_LOW

    fun showsDot(): Boolean = isHighPriority && !dismissed

    fun isDismissed(): Boolean = dismissed

    /** The user has seen it (its app's actions were opened): no more dot. */
    fun markDismissed() {
        dismissed = true
    }

    /**
     * Strict comparison: equal post times are newer neither way.
     */
    fun isNewerThan(other: NotificationItem): Boolean = sbn.postTime > other.sbn.postTime

    /** Sort order inside one app: by group, a group's summary first, then newest first. */
    fun sortsBefore(other: NotificationItem): Boolean {
        // Ungrouped items use their own key in place of a group, so they sort among group names by
        // string order.
        val byGroup = (group ?: key).compareTo(other.group ?: other.key)
        if (byGroup != 0) return byGroup < 0
        // Within one group, the summary comes before its children.
        if (isGrouped != other.isGrouped) return isGrouped
        // When post times are equal, neither item sorts first.
        return isNewerThan(other)
    }

    /** The same notification (same key), maybe posted again with new content. */
    fun isEquivalentTo(other: NotificationItem): Boolean = key == other.key

    /**
     * Same as isEquivalentTo: only the key is compared.
     */
    fun sameItem(other: NotificationItem): Boolean = isEquivalentTo(other)

    /** The same post of the same notification. */
    fun isDuplicateOf(other: NotificationItem): Boolean =
        key == other.key && sbn.postTime == other.sbn.postTime && ranking == other.ranking

    /**
     * Null action arrays count as zero on both sides.
     */
    fun hasSameActionCounts(other: NotificationItem): Boolean =
        (notification.actions?.size ?: 0) == (other.notification.actions?.size ?: 0) &&
            actions.size == other.actions.size

    /** A fresh styler, built off the main thread by callers. */
    fun buildExpandedContent(): NotificationStyler = NotificationStyler(this)

    /**
     * A copy carrying the actions suggested for the notification's text, or null when nothing is suggested
     * (or suggestions were made already).
     */
    fun createSummaryItem(): NotificationItem? {
        // Existing actions mean suggestions were already made, so there is no second round. The
        // suggester is used only on Android 9 and later.
        if (actions.isNotEmpty() || !SdkVersionFlags.isAtLeastPie) return null
        val text = extras.getCharSequence(Notification.EXTRA_TEXT) ?: return null
        // Passes a limit of SUGGESTION_TIMEOUT_MS (200 ms) to the suggester.
        val suggested = ReplySuggester.suggestReplies(text, SUGGESTION_TIMEOUT_MS, context)
        if (suggested.isEmpty()) return null
        // The copy keeps the dismissed state, so a seen notification does not get its dot back.
        return NotificationItem(context, sbn, ranking, suggested).also { it.dismissed = dismissed }
    }

    /** Its relative time text is due for an update at [time]. */
    fun isExpired(time: Long): Boolean = content.chronometer?.isAfterNextUpdate(time) == true

    /**
     * Prefers the large icon and falls back to the small one; null when neither exists.
     */
    fun getLeadingImage(v: View?): Drawable? = styler.largeIcon ?: styler.smallIcon

    /**
     * On dark themes the accent is mixed 30% toward white. Pure black, for example, becomes 76 per
     * channel.
     */
    fun contentState(isDark: Boolean): ColorStateList =
        ColorStateList.valueOf(if (isDark) ColorUtils.blendARGB(accentColor, Color.WHITE, 0.3f) else accentColor)

    /** Asks the listener to dismiss it; false when it can't be dismissed. */
    fun requestDismiss(launcher: AppComponent, force: Boolean): Boolean {
        // force skips the clearable check; the listener still decides.
        if (!force && !isClearable) return false
        return launcher.notificationController.dismissNotification(this)
    }

    /** Sends the content intent; true when it was sent. */
    fun handleContentClick(launcher: AppComponent, view: View?): Boolean {
        val intent = notification.contentIntent ?: return false
        // With a view, LauncherUtil sends the intent. Without one, send() is called directly, and
        // any exception (such as a cancelled intent) counts as not sent.
        val sent = if (view != null) {
            LauncherUtil.sendPendingIntent(launcher.context, intent, null, view)
        } else {
            runCatching { intent.send() }.isSuccess
        }
        // Auto-cancel notifications are dismissed only after a successful send. The non-forced
        // request leaves non-clearable ones in place.
        if (sent && notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
            requestDismiss(launcher, false)
        }
        return sent
    }

    fun shouldHandleClick(launcher: AppComponent, v: View?): Boolean = handleContentClick(launcher, v)

    fun bind(launcher: AppComponent, holder: ActionsNotificationViewHolder, isExpanded: Boolean) {
        val s = styler
        bindSubtitle(holder)
        holder.appNameText.text = content.appName
        holder.itemView.findViewById<TextView>(R.id.header_text_view)?.text = s.title
        holder.contentView.text = s.text
        // Collapsed items show at most COLLAPSED_LINES (3) lines.
        holder.contentView.maxLines = if (isExpanded) Int.MAX_VALUE else COLLAPSED_LINES
        holder.leadingImage.setImageDrawable(s.largeIcon ?: s.smallIcon)
        holder.badgeImage.setImageDrawable(s.bigPicture)
        holder.badgeImage.visibility = if (s.bigPicture != null) View.VISIBLE else View.GONE
        val chips = holder.chipGroup
        // Holders are reused, so chips from an earlier binding are removed before any are added.
        chips.removeAllViews()
        val reply = s.replyAction
        // Without reply choices the chip group is hidden and no listeners are set.
        if (reply == null || reply.choices.isEmpty()) {
            chips.visibility = View.GONE
            return
        }
        chips.visibility = View.VISIBLE
        val radius = launcher.context.resources.getDimension(R.dimen.corner_radius_large)
        for (choice in reply.choices) {
            val chip = ChipViewFactory(holder.itemView.context, launcher).invoke() as Chip
            chip.text = choice
            chip.chipCornerRadius = radius
            chip.chipBackgroundColor = s.backgroundTint
            chip.setOnClickListener(ChipClickListener(chip, choice, radius, chips, s.backgroundTint, launcher, reply))
            chips.addView(chip)
        }
    }

    fun bindSubtitle(holder: DetailViewHolder) {
        // Null when there is no chronometer; the secondary line is then hidden.
        val time = content.chronometer?.getCurrentText()
        holder.tertiaryText.text = time
        holder.secondaryText.visibility = if (time.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun bindContent(title: CharSequence?, holder: DetailViewHolder) {
        // Falls back to the given title when the notification has no text.
        holder.appNameText.text = content.text ?: title
        holder.contentView.text = content.subText
        bindSubtitle(holder)
    }

    private fun smartActions(): List<RemoteActionCompat> {
        // System smart actions are read only on Android 10 and later.
        if (!SdkVersionFlags.isAtLeastAndroid10) return emptyList()
        // Actions missing an icon, intent or title, or whose icon can't be converted, are dropped.
        // The title also serves as the content description.
        return ranking.smartActions.mapNotNull { action ->
            val icon = action.getIcon() ?: return@mapNotNull null
            val intent = action.actionIntent ?: return@mapNotNull null
            val title = action.title ?: return@mapNotNull null
            val compatIcon = IconCompat.createFromIcon(context, icon) ?: return@mapNotNull null
            RemoteActionCompat(compatIcon, title, title, intent)
        }
    }

    /**
     * Equality and hash use only the key, so reposts of one notification are equal. Use
     * isDuplicateOf to tell posts apart.
     */
    override fun equals(other: Any?): Boolean = other is NotificationItem && key == other.key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "NotificationItem($key)"

    companion object {
        private const val COLLAPSED_LINES = 3
        private const val SUGGESTION_TIMEOUT_MS = 200L
    }
}
