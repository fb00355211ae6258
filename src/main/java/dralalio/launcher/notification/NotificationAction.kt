/*
 * Wraps a notification action or a text-classifier remote action into one value that holds the
 * source action, its title, an optional icon drawable and the intent to fire. Instances come only
 * from the companion's factories. fromAction keeps titled actions and loads no icon.
 * fromRemoteAction and create load the icon from a RemoteActionCompat, and fromActionWithIcon
 * loads the action's own icon.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.core.app.RemoteActionCompat

class NotificationAction {
    /**
     * Null for values built from a RemoteAction; only fromAction and fromActionWithIcon set it.
     */
    val action: Notification.Action?
    val title: CharSequence?
    val icon: Drawable?
    val intent: PendingIntent?

    private constructor(action: Notification.Action?, title: CharSequence?, icon: Drawable?, intent: PendingIntent?) {
        this.action = action
        this.title = title
        this.icon = icon
        this.intent = intent
    }

    companion object {
        /**
         * Returns null for an untitled action so callers can drop it; no icon is loaded here even
         * if the action has one.
         */
        fun fromAction(action: Notification.Action): NotificationAction? {
            val title = action.title
            if (title != null) {
                return NotificationAction(action, title, null, action.actionIntent)
            } else {
                return null
            }
        }

        fun fromRemoteAction(compat: RemoteActionCompat, context: Context): NotificationAction {
            var drawable: Drawable? = null
            try {
                drawable = compat.icon.loadDrawable(context)
            } catch (e: NullPointerException) {
                // Leave the icon empty when it cannot be loaded.
            }
            // A bitmap drawable without a bitmap counts as no icon.
            if (drawable != null && (drawable !is BitmapDrawable || drawable.bitmap != null)) {
                return NotificationAction(null, compat.title, drawable, compat.actionIntent)
            }
            return NotificationAction(null, compat.title, null, compat.actionIntent)
        }

        /** An action the text classifier offers for an entity of the notification's text. */
        fun create(action: RemoteAction, context: Context): NotificationAction =
            fromRemoteAction(RemoteActionCompat.createFromRemoteAction(action), context)

        /**
         * Unlike fromAction, this keeps an untitled action and loads its icon; an action with no
         * icon yields a null drawable.
         */
        fun fromActionWithIcon(action: Notification.Action, context: Context): NotificationAction {
            val icon = action.getIcon()
            return NotificationAction(action, action.title, icon?.loadDrawable(context), action.actionIntent)
        }
    }


}
