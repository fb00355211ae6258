package app.launcher

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import dralalio.launcher.notification.NotificationItem

/** The artwork a media notification carries: its large icon, else the big large icon of its extras. */
fun loadArtwork(item: NotificationItem): Drawable? {
    val large = item.notification.getLargeIcon()?.loadDrawable(item.context)
    if (large != null) return large
    // Only read when the large icon is missing or gives no drawable. A missing extra returns null.
    val bitmap = item.extras.getParcelable<Bitmap>(Notification.EXTRA_LARGE_ICON_BIG) ?: return null
    return BitmapDrawable(item.context.resources, bitmap)
}
