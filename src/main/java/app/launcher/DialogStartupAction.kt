/*
 * Dialog action that has the launcher's wallpaper manager open its download link with the given
 * view.
 */
package app.launcher

import android.view.View
import dralalio.launcher.dialog.ActionSheetDialog

object DialogStartupAction : (ActionSheetDialog, View) -> Unit {
    override fun invoke(it: ActionSheetDialog, view: View) {
        it.launcher.wallpaperManager.openDownloadLink(view)
    }
}
