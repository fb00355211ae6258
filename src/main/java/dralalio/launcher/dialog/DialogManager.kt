/*
 * Keeps at most one current dialog in a LiveData and drives a host's presenter from it. Every show
 * path goes through replaceCurrent, which resets the old dialog before publishing the new one.
 * dismissDialog resets the dialog and publishes null. A host receives changes only after
 * observeHost has been called with it. The manager is itself a () -> Boolean that performs a
 * forced dismiss.
 */
package dralalio.launcher.dialog

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class DialogManager(private val context: Context) : () -> Boolean {
    private val dialogHolder = MutableLiveData<BaseModule?>()

    private fun showIfPermitted(activity: DialogHost, dialog: BaseModule) {
        val tabFlag = dialog.selection
        val tab = activity.sheetTab

        // A host on SheetTab.NONE never shows dialogs. A dialog that has a selection shows only on
        // that tab.
        if (tab == SheetTab.NONE) return

        if (tabFlag != null) {
            val allowed =  tabFlag == tab
            if (!allowed) return
        }
        // An unset selection is bound on first show. With selection null and tab X, selection
        // becomes X, so later shows on a different tab are skipped.
        dialog.selection = tab
        activity.attachPresenter(dialog.createModel(activity))
    }

    fun replaceCurrent(dialog: BaseModule) {
        // The outgoing dialog is reset before the holder changes. LiveData setValue must run on
        // the main thread.
        dialogHolder.value?.onReset()
        dialogHolder.setValue(dialog)
    }

    /** Shows [dialog] in place of the current one */
    fun register(dialog: BaseModule) = replaceCurrent(dialog)

    fun showDialog(dialog: BaseModule) = replaceCurrent(dialog)

    /** The first start dialog shows itself (DialogOwner). */
    fun addObserver(dialog: BaseModule) = replaceCurrent(dialog)

    /** Shows an [ActionDialog] filled by [fill]. */
    fun showDialog(fill: ActionDialog.Builder.() -> Unit) = show(true, fill)

    fun getCurrent(): BaseModule? {
        return dialogHolder.value
    }

    fun dismissIfCancelable () {
        val current = dialogHolder.value
        // Checks isCollapsible, then uses the non-forced dismiss, which skips the isCancelable
        // check.
        if (current != null && current.isCollapsible()) {
            dismiss(false)
        }
    }

    fun dismiss(force: Boolean): Boolean = dismissDialog(null, force)

    fun isShowing() = getCurrent() != null

    fun observeHost(activity: DialogHost) {
        dialogHolder.observe(activity, Observer { dialog ->
            if (dialog != null) {
                val presenter = activity.presenter
                // Below STARTED the presenter is closed and detached, but the dialog remains in
                // the holder.
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    presenter?.onClose()
                    activity.attachPresenter(null)
                    return@Observer
                }
                if (presenter != null) {
                    // Re-publishing the same model only signals onContentReady instead of
                    // rebuilding.
                    if (dialog != presenter.model) {
                        presenter.onClose()
                        showIfPermitted(activity, dialog)
                    }
                    else
                        presenter.onContentReady()
                } else {
                    showIfPermitted(activity, dialog)
                }
            } else {
                val presenter = activity.presenter
                presenter?.onClose()
                activity.attachPresenter(null)
            }
        })
    }

    /**
     * Shows an [ActionDialog] filled by a builder block. Callers name the block `p`, `action`, `model`,
     * `content` or `dialogDsl`, and the first flag `cancelable` or `statusBarHidden`: one parameter each.
     */
    fun show(
        cancelable: Boolean = true,
        p: (ActionDialog.Builder.() -> Unit)? = null,
        statusBarHidden: Boolean = cancelable,
        action: (ActionDialog.Builder.() -> Unit)? = null,
        model: (ActionDialog.Builder.() -> Unit)? = null,
        content: (ActionDialog.Builder.() -> Unit)? = null,
        dialogDsl: (ActionDialog.Builder.() -> Unit)? = null
    ) {
        // The first non-null block in parameter order wins. With none, nothing changes.
        val fill = p ?: action ?: model ?: content ?: dialogDsl ?: return
        replaceCurrent(
            ActionDialog(
                context,
                cancelable && statusBarHidden,
                fill
            )
        )
    }

    fun showActionDialog(cancelable: Boolean = true, fill: ActionDialog.Builder.() -> Unit) = show(cancelable, fill)

    /** Shows [dialog]; in place of the current one unless [replace] is `false` */
    fun show(dialog: BaseModule, replace: Boolean = true) {
        // With replace = false, the dialog appears only when nothing is showing.
        if (replace || !isShowing()) {
            replaceCurrent(dialog)
        }
    }

    internal fun dismissDialog(
        target: BaseModule?,
        force: Boolean
    ): Boolean {

        val current = dialogHolder.value ?: return false

        // A non-null target must equal the current dialog. This keeps a stale dialog from closing
        // a newer one.
        if (target !== null) {
            if (target != current) {
                return false
            }
        }

        // A forced dismiss refuses non-cancelable dialogs, while a non-forced one always proceeds.
        // The method returns true only when the holder was cleared.
        if (force && !current.isCancelable()) {
            return false
        }

        dialogHolder.value?.onReset()
        dialogHolder.setValue(null)
        return true
    }

    /**
     * Returns false when there is no dialog or the current one is not cancelable.
     */
    override fun invoke(): Boolean = dismiss(true)
}
