/*
 * Turns a NotificationItem into display-ready pieces: title, body text, small and large icons, big
 * picture, an ordered action list, an optional quick-reply action and a background tint. All the
 * work happens in the constructor, which builds the actions, picks a reply action and moves it to
 * the front, then derives title and text either from MessagingStyle messages or from
 * template-specific extras. Text is assembled through SpannableStringBuilder helpers that add bold
 * sender names, half-height blank lines and, when FeatureFlags is enabled, inline image spans.
 * Many branches depend on SdkVersionFlags, so the same notification can produce different output
 * on different API levels.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import androidx.core.app.Person
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.launcher.ColorExtractor
import app.launcher.FeatureFlags
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/** Refines notifications' text and style. */
class NotificationStyler(item: NotificationItem) {
    val title: CharSequence?
    val text: CharSequence?
    val bigPicture: Drawable?
    val replyAction: QuickReplyAction?
    val actions: MutableList<NotificationAction>
    /**
     * The constructor leaves this null; callers may assign it.
     */
    var actionTint: ColorStateList? = null
    /**
     * Set once in the constructor from the item's accent colour; only this class can change it.
     */
    var backgroundTint: ColorStateList? = null
        private set
    var smallIcon: Drawable?
    val largeIcon: Drawable?
    var priority = 0
    /**
     * Null until a caller assigns true or false.
     */
    var expanded: Boolean? = null
    /**
     * The AtomicBoolean is created on first access, not during construction.
     */
    val atomicFlag: AtomicBoolean by lazy { AtomicBoolean() }

    init {
        val extras = item.extras
        val notificationStyle = item.template
        val bigTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
        val context = item.context
        val notification = item.notification
        val content = item.content
        val accentColor = item.accentColor
        // Actions must exist before findReplyAction runs, because it scans this list and returns
        // one of its elements as the sender.
        actions = buildActions(item)
        replyAction = findReplyAction(item, actions)
        // Move the reply action to the front of the list.
        replyAction?.let {
            // The reply's sender is an element of actions, so removing it and inserting it at
            // index 0 moves it; for example [A, B(reply), C] becomes [B, A, C].
            val source = it.sender
            if (actions.isNotEmpty() && actions.first() != source) {
                actions.remove(source)
                actions.add(0, source)
            }
        }

        // The messaging layout is only built on Nougat and higher.
        val isMessagingStyleSupported = SdkVersionFlags.isAtLeastNougat

        // For the messaging style, the title, text and icon are built from the messages.
        val messagingContent =
            if (isMessagingStyleSupported && notificationStyle == Notification.MessagingStyle::class.java.name) {
                // May still be null when the extras carry no EXTRA_MESSAGES array, in which case
                // title, text and large icon use the non-messaging fallbacks below.
                buildMessagingData(item)
            } else {
                null
            }

        // If available, the messaging style provides the title.
        var title: CharSequence? = null
        val messagingTitle = messagingContent?.title
        // Precedence is: a non-empty messaging title, else the big title, else content.text. If
        // the big title equals the app name, title stays null and content.text is not consulted.
        if (!messagingTitle.isNullOrEmpty()) {
            title = messagingTitle
        } else if (!bigTitle.isNullOrEmpty()) {
            // Don't use the big title if it is the same as the app name.
            if (bigTitle != content.appName) {
                title = bigTitle
            }
        } else {
            title = content.text
        }

        // Attach the subtext to the title.
        val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
        // With title "Inbox" and subtext "Work", the result is the concatenation_dot string
        // formatted with both; with an empty title the subtext stands alone.
        if (!subText.isNullOrEmpty()) {
            title = if (title.isNullOrEmpty()) {
                subText
            } else {
                context.getString(R.string.concatenation_dot, title, subText)
            }
        }
        this.title = title
        // MessageContent always carries a non-null text, so buildBigText runs only when there is
        // no messaging content.
        text = messagingContent?.text ?: buildBigText(item)

        // Icon.loadDrawable needs Marshmallow, so on older versions there is no small icon and the
        // large icon can only come from a message avatar.
        if (SdkVersionFlags.isAtLeastMarshmallow) {
            smallIcon = notification.smallIcon?.loadDrawable(context)
            largeIcon =
                messagingContent?.icon ?: notification.getLargeIcon()?.loadDrawable(context)
        } else {
            smallIcon = null
            largeIcon = messagingContent?.icon
        }
        // Only BigPictureStyle notifications load a picture; every other template leaves this
        // null.
        bigPicture = if (notificationStyle == Notification.BigPictureStyle::class.java.name) {
            loadBigPicture(extras, context)
        } else {
            null
        }
        backgroundTint =
            ColorStateList.valueOf(
                ColorExtractor.instance.withAlphaFraction(accentColor, 0.92f)
            )
    }

    /**
     * A new span is returned on each access, because setting one span instance again on the same
     * Spannable moves it instead of adding a second copy; the 0.5 size makes the second newline a
     * half-height gap.
     */
    private val relativeSizeSpan: RelativeSizeSpan
        get() = RelativeSizeSpan(0.5f)

    private val boldSpan: StyleSpan
        get() = StyleSpan(Typeface.BOLD)

    /**
     * Returns a plain StringBuilder when the feature flag is off, so spans are lost; callers cast
     * to SpannableStringBuilder only inside the same flag check.
     */
    private fun newBuilder(): Appendable {
        return if (FeatureFlags.isFeatureEnabled()) {
            SpannableStringBuilder()
        } else {
            StringBuilder()
        }
    }

    /** Returns the first notification option that accepts free-form input, if any. */
    private fun findReplyAction(
        item: NotificationItem,
        actions: List<NotificationAction>
    ): QuickReplyAction? {
        // The first action with a free-form RemoteInput and a non-null PendingIntent wins; actions
        // missing either are skipped.
        for (notificationAction in actions) {
            val action = notificationAction.action ?: continue
            val input = action.remoteInputs?.find { it.allowFreeFormInput } ?: continue
            val pendingIntent = action.actionIntent ?: continue
            val channelChoices = item.channel.choices
            // Channel choices replace the input's own choices when present, and at most three are
            // kept; five channel choices yield the first three.
            val choices = if (channelChoices.isNotEmpty()) {
                channelChoices
            } else {
                input.choices?.asList() ?: emptyList()
            }
            return QuickReplyAction(item, notificationAction, action, pendingIntent, input, choices.take(3))
        }
        return null
    }

    /**
     * Appends the given message to the given [SpannableStringBuilder]. Returns whether the
     * message is successfully appended.
     */
    private fun appendMessage(
        builder: SpannableStringBuilder,
        person: Person?,
        group: MessageGroup,
        context: Context
    ): Boolean {
        // hasName becomes true on the first non-empty message even if no name is printed, so the
        // result really means at least one message was appended.
        var hasName = false
        val messages = group.messages
        val size = messages.size
        for (i in 0 until size) {
            val message = messages[i]
            val text = message.text
            // Messages with empty text add nothing, not even a separator.
            if (!text.isNullOrEmpty()) {
                if (!hasName) {
                    // Head the group with the sender's name, if there is one.
                    val personName = person?.name
                    if (!personName.isNullOrEmpty()) {
                        builder.append(personName, boldSpan, 0).append('\n')
                    }
                    hasName = true
                }
                builder.append(text)
                if (FeatureFlags.isFeatureEnabled()) {
                    appendMessageImage(builder, message, context)
                }
                if (i != size - 1) {
                    builder.append('\n')
                }
            }
        }
        return hasName
    }

    /**
     * Notification text has [android.text.style.TextAppearanceSpan]s that take precedence over
     * the colors set for the notification elements.
     */
    private fun removeTextAppearanceSpans(builder: SpannableStringBuilder) {
        // Clears every TextAppearanceSpan over the whole text so the styler's own colours are not
        // overridden.
        val spans = builder.getSpans(0, builder.length, TextAppearanceSpan::class.java)
        for (span in spans) {
            builder.removeSpan(span)
        }
    }

    private fun groupMessages(list: List<NotificationMessage>): List<MessageGroup> {
        // Zero or one message needs no grouping loop.
        if (list.size < 2) {
            return if (list.isNotEmpty()) {
                val message = list.first()
                listOf(MessageGroup(message.senderName, message))
            } else {
                emptyList()
            }
        }
        // The capacity of 6 only presizes the list; more groups can be added.
        val newList: ArrayList<MessageGroup> = ArrayList(6)
        var group: MessageGroup? = null
        var name: CharSequence? = null
        for (message in list) {
            val senderName = message.senderName
            // Consecutive messages from the same sender share a group; TextUtils.equals treats two
            // nulls as equal. Senders A, A, B, A give three groups: [A, A], [B], [A].
            if (group == null || !TextUtils.equals(senderName, name)) {
                group = MessageGroup(senderName, message)
                newList.add(group)
                name = senderName
            } else {
                group.addMessage(message)
            }
        }
        return newList
    }

    private fun buildBigText(item: NotificationItem): CharSequence {
        val builder = SpannableStringBuilder()
        // Text is appended first and the appearance spans are stripped afterwards, so spans
        // carried in from the extras are removed too.
        appendContentText(item, builder)
        removeTextAppearanceSpans(builder)
        return builder
    }

    /**
     * Creates a list of [NotificationAction]s for the notification. This combines the
     * standard notification actions and the WearOS actions. It also includes up to two
     * channel actions on Android 10.
     */
    private fun buildActions(item: NotificationItem): MutableList<NotificationAction> {
        val notification = item.notification
        val context = item.context
        val list = ArrayList<NotificationAction>()

        // Use the WearableExtender actions only on versions before Nougat.
        if (
            !SdkVersionFlags.isAtLeastNougat &&
            notification.extras.containsKey("android.wearable.EXTENSIONS")
        ) {
            // WearableExtender actions are read only before Nougat, and at most the first three
            // are kept.
            val wearActions = Notification.WearableExtender(notification).actions
            if (!wearActions.isNullOrEmpty()) {
                for (i in 0 until min(wearActions.size, 3)) {
                    val original = NotificationAction.fromAction(wearActions[i])
                    original?.let { list.add(it) }
                }
            }
        }

        // If no WearableExtender actions are found, use the default actions.
        if (list.isEmpty()) {
            val actions = notification.actions
            if (!actions.isNullOrEmpty()) {
                for (i in 0 until min(actions.size, 3)) {
                    val original = NotificationAction.fromAction(actions[i])
                    original?.let { list.add(it) }
                }
            }
        }

        // On Android 10+, add up to two channel actions.
        val channelActions = item.channel.actions
        // Channel actions fill the list up to four but never exceed two: three existing actions
        // leave room for one, and two or fewer allow two.
        val channelActionCount = min(4 - list.size, 2)
        if (
            channelActionCount > 0 &&
            channelActions.isNotEmpty() &&
            SdkVersionFlags.isAtLeastAndroid10
        ) {
            for (i in 0 until min(channelActions.size, channelActionCount)) {
                val action = NotificationAction.fromRemoteAction(channelActions[i], context)
                list.add(action)
            }
        }

        // Append the item's own actions.
        if (item.actions.isNotEmpty()) {
            // The item's own actions are appended without a cap, so the final list can hold more
            // than four entries.
            list.addAll(item.actions)
        }

        return list
    }

    private fun appendContentText(item: NotificationItem, builder: SpannableStringBuilder) {
        val extras = item.extras
        val notificationStyle = item.template

        // Cars can show conversation messages from the CarExtender.
        if (
            !SdkVersionFlags.isAtLeastNougat &&
            extras.containsKey("android.car.EXTENSIONS") &&
            SdkVersionFlags.isAtLeastMarshmallow
        ) {
            if (appendCarConversation(item, builder)) {
                return
            }
        }
        // The template is matched by the style class name stored in the item.
        when (notificationStyle) {
            Notification.BigTextStyle::class.java.name -> {
                val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                }
                appendSummary(extras, builder)
            }
            Notification.BigPictureStyle::class.java.name -> {
                // Big-picture notifications prefer the big text and fall back to the normal text.
                val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                } else {
                    val content = extras.getCharSequence(Notification.EXTRA_TEXT)
                    if (!TextUtils.isEmpty(content)) {
                        builder.append(content)
                    }
                }
                appendSummary(extras, builder)
            }
            Notification.InboxStyle::class.java.name -> {
                // Non-empty lines are separated by a full newline followed by a half-height
                // newline; empty lines add nothing.
                val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (lines != null && lines.isNotEmpty()) {
                    for (i in lines.indices) {
                        val line = lines[i]
                        if (!TextUtils.isEmpty(line)) {
                            builder.append(line)
                            if (i < lines.size - 1) {
                                builder.append("\n").append("\n", relativeSizeSpan, 0)
                            }
                        }
                    }
                }
                appendSummary(extras, builder)
            }
            else -> {
                val content = extras.getCharSequence(Notification.EXTRA_TEXT)
                if (!TextUtils.isEmpty(content)) {
                    builder.append(content)
                }
            }
        }
    }

    private fun buildMessagingData(item: NotificationItem): MessageContent? {
        val extras = item.extras
        val context = item.context
        val isConversation = item.isConversation
        val accentColor = item.accentColor
        // Without a messages array there is no messaging content, and the constructor falls back
        // to the plain text and icons.
        val rawMessages = extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return null
        var title = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
        val appendable = newBuilder()
        // Building the self sender is deferred until a group without a sender first reads value.
        val selfSender = LauncherUtil.unsafeLazy { SelfSenderFactory(extras).invoke() }
        val messageGroups = groupMessages(NotificationMessage.fromParcelables(rawMessages))

        val largeIcon: Drawable?
        if (messageGroups.size == 1 && !isConversation) {
            // With a single sender, show the group's avatar on Pie and higher.
            val group = messageGroups.first()
            // Group avatars are drawn only on Pie and higher.
            largeIcon = if (SdkVersionFlags.isAtLeastPie) {
                group.createDrawable(context, accentColor)
            } else {
                null
            }
            val builder = newBuilder()
            if (title.isNullOrEmpty()) {
                val person = group.sender ?: selfSender.value
                title = person?.name
            }
            val messages = group.messages
            val indexOfLast = messages.size - 1
            for (i in messages.indices) {
                val message = messages[i]
                message.text?.let { builder.append(it) }
                if (FeatureFlags.isFeatureEnabled()) {
                    appendMessageImage(builder as SpannableStringBuilder, message, context)
                }
                if (i != indexOfLast) {
                    builder.append('\n')
                }
            }
            // Both builder types implement CharSequence, so the collected text is appended as a
            // whole.
            appendable.append(builder as CharSequence)
        } else {
            // With several senders, show the last ten groups, each headed by its sender's name.
            val builder = SpannableStringBuilder()
            val indexOfLastGroup = messageGroups.size - 1
            // Only the last ten groups are shown; with 14 groups the loop covers indices 4 to 13.
            for (i in max(messageGroups.size - 10, 0) until messageGroups.size) {
                val group = messageGroups[i]
                val person = group.sender ?: selfSender.value
                // A blank line follows a group only if it appended text and is not the last group.
                if (appendMessage(builder, person, group, context)) {
                    if (i != indexOfLastGroup) {
                        appendBlankLine(builder)
                    }
                }
            }
            if (isConversation) {
                // Conversations get no large icon.
                largeIcon = null
                appendable.append(builder)
            } else {
                // On Pie and higher, use the avatar of the first group that has a sender.
                largeIcon = if (SdkVersionFlags.isAtLeastPie) {
                    // Uses the avatar of the first group that has a sender, even if that group is
                    // older than the ten shown.
                    val found = messageGroups.find { it.sender != null }
                    found?.createDrawable(context, accentColor)
                } else {
                    null
                }
                appendable.append(builder)
            }
        }
        // The cast holds because newBuilder returns either a StringBuilder or a
        // SpannableStringBuilder, and both are CharSequences.
        return MessageContent(title, appendable as CharSequence, largeIcon)
    }

    private fun loadBigPicture(extras: Bundle, context: Context): Drawable? {
        // Checks the key first and returns null when the bitmap is absent or null, so only other
        // templates or empty extras lack a picture.
        if (extras.containsKey(Notification.EXTRA_PICTURE)) {
            val bitmap = extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)
            if (bitmap != null) {
                val drawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                // Rounds the picture corners using the corner_radius_large dimension.
                drawable.cornerRadius = context.resources.getDimension(R.dimen.corner_radius_large)
                return drawable
            }
        }
        return null
    }

    private fun appendSummary(extras: Bundle, builder: SpannableStringBuilder) {
        // The summary text is added only before Nougat, separated by a half-height blank line only
        // when text already precedes it.
        if (!SdkVersionFlags.isAtLeastNougat) {
            val summary = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)
            if (!summary.isNullOrEmpty()) {
                if (builder.isNotEmpty()) {
                    builder.append("\n").append("\n", relativeSizeSpan, 0)
                }
                builder.append(summary)
            }
        }
    }

    /**
     * Produces the same full-plus-half newline gap used between inbox lines and summaries.
     */
    private fun appendBlankLine(builder: SpannableStringBuilder) {
        builder.append('\n')
            .append("\n", relativeSizeSpan, 0)
    }

    private fun appendMessageImage(
        builder: SpannableStringBuilder,
        message: NotificationMessage,
        context: Context
    ) {
        // require throws IllegalArgumentException if the flag is off; both callers check the flag
        // before calling.
        require(FeatureFlags.isFeatureEnabled())
        if (message.hasImage()) {
            val image = message.loadImage(context)
            if (image != null) {
                // Images get fixed 250 by 250 pixel bounds; without bounds a drawable would draw
                // at zero size.
                image.setBounds(0, 0, 250, 250)
                // The placeholder word "image" is covered by the ImageSpan, which draws the
                // drawable aligned to the text baseline.
                builder.append("image", ImageSpan(image, DynamicDrawableSpan.ALIGN_BASELINE), 0)
            }
        }
    }

    private fun appendCarConversation(
        item: NotificationItem,
        builder: SpannableStringBuilder
    ): Boolean {
        // Returns false when there is no unread conversation, no participants or no messages, so
        // appendContentText falls back to the template text.
        val conversation =
            Notification.CarExtender(item.notification).unreadConversation ?: return false
        val participants = conversation.participants
        val messages = conversation.messages
        if (
            participants == null ||
            participants.isEmpty() ||
            messages == null ||
            messages.isEmpty()
        ) {
            return false
        }
        val participantBuilder = StringBuilder()
        // Non-empty participant names are joined with ", " into one bold header line.
        for (i in participants.indices) {
            val participant = participants[i]
            if (!participant.isNullOrEmpty()) {
                participantBuilder.append(participant)
                if (i < conversation.participants.size - 1) {
                    participantBuilder.append(", ")
                }
            }
        }
        if (participantBuilder.isNotEmpty()) {
            builder.append(participantBuilder, boldSpan, 0).append('\n')
        }
        // Each non-empty message except the last is preceded by a newline and followed by a
        // half-height newline, so "hi", "yo" becomes a newline, "hi", a small newline, then "yo".
        for (i in messages.indices) {
            val message = messages[i]
            if (!message.isNullOrEmpty()) {
                if (i < messages.size - 1) {
                    builder.append('\n')
                }
                builder.append(message)
                if (i < messages.size - 1) {
                    builder.append("\n", relativeSizeSpan, 0)
                }
            }
        }
        // On this pre-Nougat path the summary, if any, is appended after the conversation.
        appendSummary(item.extras, builder)
        return true
    }

    /** A wrapper for a messaging notification's title, text, and icon. */
    private class MessageContent(val title: CharSequence?, val text: CharSequence?, val icon: Drawable?)
}
