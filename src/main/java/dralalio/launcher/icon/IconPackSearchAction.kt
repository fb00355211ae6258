/*
 * Opens a store search for apps matching the icon-pack label, used as an action-sheet callback
 * that receives the dialog and the triggering view.
 */
package dralalio.launcher.icon

import android.net.Uri
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.LinkOpener

internal object IconPackSearchAction : Function2<ActionSheetDialog, View, Unit> {
    override fun invoke(dialog: ActionSheetDialog, anchor: View) {
        val iconPack = dialog.launcher.resources.getString(R.string.pref_icon_pack)
        // Uri.encode escapes spaces and ampersands in the label so it stays inside the single q
        // parameter ahead of c=apps.
        LinkOpener.openUrl(dialog.context, "market://search?q=" + Uri.encode(iconPack) + "&c=apps", anchor)
    }
}
