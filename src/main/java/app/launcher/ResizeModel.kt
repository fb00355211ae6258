package app.launcher

import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.BaseModule
import dralalio.launcher.dialog.DialogHost

/**
 * The dialog that moves and resizes the home screen's widget (and the space above it) by
 * dragging handles; [ResizeDialog] shows it.
 */
open class ResizeModel : BaseModule() {
    /**
     * Each call builds a new ResizeDialog for this module and the given host.
     */
    override fun createModel(host: DialogHost): BaseDialogPresenter<out BaseModule> = ResizeDialog(host, this)
}

// Opened from the home widget's settings ("Move").
class MoveHomeWidgetDialog : ResizeModel()
