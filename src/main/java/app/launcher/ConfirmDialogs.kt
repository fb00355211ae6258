package app.launcher

import android.content.Context
import dralalio.launcher.dialog.ActionSheetDialog

/**
 * The app options dialog as the swipe-actions step sees it: the dialog it was opened from, its
 * context and the app entry whose swipe actions are edited.
 */
internal interface ConfirmDialogs {
    /**
     * All three are read-only here; implementers supply the dialog, context and entry.
     */
    val owner: ActionSheetDialog
    val context: Context
    val item: AppEntry
}
