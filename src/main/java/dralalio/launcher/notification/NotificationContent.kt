/*
 * Reduces a posted notification to the strings a launcher row shows: the app label, a title, a
 * body and an optional relative-time formatter. The constructor resolves the app name first and
 * passes it to extractContent, which drops a title equal to it and builds the body according to
 * the notification template. MessagingStyle shows only the latest message, InboxStyle shows the
 * main text plus, at max priority, the first inbox line, and any other style shows its text only
 * at max priority.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Parcelable
import dralalio.launcher.util.SdkVersionFlags

class NotificationContent(item: NotificationItem) {
    val appName: CharSequence?
    val text: CharSequence?
    val subText: CharSequence?
    val chronometer: RelativeTimeFormatter?

    private fun getAppName(bundle: Bundle, context: Context): String? {
        // Reads application info from "android.appInfo" when that key is present, and otherwise
        // from "android.rebuild.applicationInfo".
        val appInfo: ApplicationInfo? = bundle.getParcelable(
            if (bundle.containsKey("android.appInfo")
            ) "android.appInfo" else "android.rebuild.applicationInfo"
        )
        // With neither key set the app name is null, and the title comparison then uses null.
        return if (appInfo != null) {
            context.packageManager.getApplicationLabel(appInfo).toString()
        } else null
    }

    private fun appendText(extras: Bundle, res: StringBuilder) {
        val text: CharSequence? = extras.getCharSequence(Notification.EXTRA_TEXT)
        // Null or empty text is skipped; otherwise the text is appended followed by a newline.
        if (text != null && text.length != 0) {
            res.append(text).append('\n')
        }
    }

    /**
     * Returns the title to show first and the composed body second.
     */
    private fun extractContent(item: NotificationItem, priorTitle: CharSequence?): Pair<CharSequence?, CharSequence> {
        val extras: Bundle = item.extras
        val template: String? = item.template
        // Include additional details for this notification.
        val isMaxPriority: Boolean = item.isMaxPriority
        val title: CharSequence? = extras.getCharSequence(Notification.EXTRA_TITLE)
        // A title equal to priorTitle is dropped: with app name "Mail" and title "Mail", no title
        // is shown.
        var titleToShow = if ((title == null || title == priorTitle)) null else title
        val res = StringBuilder()
        // The messaging branch only runs on Nougat and later; on older builds a messaging
        // notification falls through to the generic branch.
        if (SdkVersionFlags.isAtLeastNougat
            && "android.app.Notification\$MessagingStyle" == template
        ) {
            val messages: Array<Parcelable?>? = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
            if (messages != null) {
                val msgList = NotificationMessage.fromParcelables(messages)
                if (!msgList.isEmpty()) {
                    // Only the most recent message is shown, even when the notification carries
                    // several.
                    val msgItem: NotificationMessage = msgList.last()
                    val personCharSeq: CharSequence? =
                        if (msgItem.sender != null) msgItem.sender.getName() else null
                    val confTitle: CharSequence? = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                    val hasConfTitle = confTitle != null && confTitle.length != 0
                    var shownTitle: CharSequence? = null
                    // With no conversation title, a title "Ana" from sender "Ana" is hidden, while
                    // a title "Family" is kept.
                    if (!hasConfTitle && personCharSeq != titleToShow) {
                        // Keep the title only without a conversation title and if it differs from the sender name.
                        shownTitle = titleToShow
                    }
                    if (hasConfTitle) {
                        // The conversation title takes its own line, above "sender: text".
                        res.append(confTitle).append('\n')
                    }
                    if (personCharSeq != null && personCharSeq.length != 0) {
                        res.append(personCharSeq).append(": ")
                    }
                    res.append(msgItem.text)
                    titleToShow = shownTitle
                }
            }
        } else if ("android.app.Notification\$InboxStyle" == template) {
            appendText(extras, res)
            // Inbox lines are only read at max priority, and only the first one is appended, after
            // the main text and its newline.
            if (isMaxPriority) {
                val lines: Array<CharSequence?>? = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (lines != null) {
                    val firstLine: CharSequence? = lines.firstOrNull()
                    if (firstLine != null) {
                        res.append(firstLine)
                    }
                }
            }
        } else {
            // Handle generic styles.
            if (isMaxPriority) {
                // Below max priority a generic notification gets an empty body.
                appendText(extras, res)
            }
        }
        return Pair(titleToShow, res.toString())
    }

    init {
        val extras: Bundle = item.extras
        val context: Context = item.context
        val `when`: Long = item.`when`
        appName = getAppName(extras, context)
        // The app name is the prior title, so a title that repeats the app label is hidden.
        val (first, second) = extractContent(item, appName)
        // text receives the chosen title and subText receives the composed body.
        text = first
        subText = second
        chronometer =
            if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN) && 0L != `when`)
                RelativeTimeFormatter(
                    item.context,
                    `when`
                )
            else
                null
    }
}
