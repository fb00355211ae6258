package app.launcher

import android.graphics.drawable.Drawable

/** Something the details dialog and the lists can show: a label and an icon. */
interface ListItem {
    val label: CharSequence
    val isVisible: Boolean
    val icon: Drawable?
    val iconOverlay: Drawable?
    val isEnabled: Boolean
}
