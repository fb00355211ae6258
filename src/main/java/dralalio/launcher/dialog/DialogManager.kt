package dralalio.launcher.dialog

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class DialogManager(private val context: Context) : androidx.lifecycle.HvJno8sSfzUC2fm7DjoSfa3 {
    private val dialogHolder = MutableLiveData<BaseModule?>()

    private fun showIfPermitted(activity: DialogHost, dialog: BaseModule) {
        val tabFlag = dialog.selection
        val tab = activity.sheetTab

        if (tab == SheetTab.NONE) return

        if (tabFlag != null) {
            val allowed =  tabFlag == tab
            if (!allowed) return
        }
        dialog.selection = tab
        activity.attachPresenter(dialog.createModel(activity))
    }

    fun replaceCurrent(dialog: BaseModule) {
        dialogHolder.value?.onReset()
        dialogHolder.setValue(dialog)
    }

    fun getCurrent(): BaseModule? {
        return dialogHolder.value
    }

    fun dismissIfCancelable () {
        val current = dialogHolder.value
        if (current != null && current.isCollapsible()) {
            dismiss(false)
        }
    }

    fun dismiss(force: Boolean): Boolean = dismissDialog(null, force)

    fun isShowing() = getCurrent() != null

    fun observeHost(activity: DialogHost) {
        dialogHolder.observe(activity, Observer { dialog ->
            if (dialog != null) {
                val presenter = activity.getPresenter()
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    presenter?.onClose()
                    activity.attachPresenter(null)
                    return@Observer
                }
                if (presenter != null) {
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
                val presenter = activity.getPresenter()
                presenter?.onClose()
                activity.attachPresenter(null)
            }
        })
    }

    fun show(
        cancelable: Boolean = true,
        p: (ActionDialog.Builder) -> Unit
    ) {

        replaceCurrent(
            ActionDialog(
                context,
                cancelable,
                p
            )
        )
    }

    internal fun dismissDialog(
        target: BaseModule?,
        force: Boolean
    ): Boolean {

        val current = dialogHolder.value ?: return false

        if (target !== null) {
            if (target != current) {
                return false
            }
        }

        if (force && !current.isCancelable()) {
            return false
        }

        dialogHolder.value?.onReset()
        dialogHolder.setValue(null)
        return true
    }

    override fun hl5YxW7VyAv7X51XUSM(): Boolean = dismiss(true)
}
