/*
 * Holds a list of notification messages started from one message, whose sender becomes the group's
 * fixed sender; addMessage appends further messages without checking who sent them. createDrawable
 * turns that sender into an avatar, preferring the sender's own icon, then a letter badge, and
 * otherwise nothing.
 */
package dralalio.launcher.notification

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.IconCompat
import app.launcher.ContextColors
import app.launcher.LetterBadgeDrawable
import dralalio.launcher.R

class MessageGroup(
    private val conversationTitle: CharSequence?,
    message: NotificationMessage
) {
    /**
     * Set once from the first message and never updated by addMessage.
     */
    val sender: androidx.core.app.Person?
    val messages: MutableList<NotificationMessage>
    /**
     * Returns null when the group has no sender, or when the sender has no loadable icon and no
     * non-empty name.
     */
    fun createDrawable(context: Context, accentColor: Int): Drawable? {
        val sender = sender ?: return null
        // Prefer the sender's own icon.
        val icon: IconCompat? = sender.icon
        if (icon != null) {
            val drawable = icon.loadDrawable(context)
            if (drawable != null) {
                return drawable
            }
        }
        var displayName = sender.getName()
        if (displayName != null) {
            // An empty name is treated like a missing one, so first() below never runs on an empty
            // string.
            if (displayName.length <= 0) {
                displayName = null
            }
            if (displayName != null) {
                val textColorPrimary = ContextColors.getColor(context, R.color.on_background_dark)
                // For a sender named "Ana" the badge shows 'A' drawn in the on_background_dark
                // color over accentColor.
                return LetterBadgeDrawable(
                    context,
                    displayName.first(),
                    textColorPrimary,
                    accentColor
                )
            }
        }
        // Neither an icon nor a sender name to draw.
        return null
    }

    fun addMessage(message: NotificationMessage) {
        messages.add(message)
    }

    override fun toString(): String {
        return "AAL53xy6dtM9dEEU(JgLz=" + conversationTitle +
                ", PgLkyBiv=" + sender +
                ", IAL53xy6duc=" + messages +
                ')'
    }

    init {
        sender = message.sender
        // Capacity 6 is only an initial size, and the list grows past it as messages are added.
        messages = ArrayList<NotificationMessage>(6).apply {
            add(message)
        }
    }
}
