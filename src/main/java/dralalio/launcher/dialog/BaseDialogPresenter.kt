/*
 * Base for dialog presenters. Constructing one registers it as a favorites-layout listener.
 * onClose cancels its main-thread coroutine scope and unregisters it, and subclasses that override
 * onClose must call super to keep that cleanup. Subclasses implement onContentReady and may
 * override the empty layout callback.
 */
package dralalio.launcher.dialog

import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import app.launcher.FavoritesLayout

/**
 * Base class for dialog presenters
 */
abstract class BaseDialogPresenter<out DM : BaseModule>
    (val host: DialogHost, val model: DM) : FavoritesLayout.LayoutListener
{
    val coroutineScope = MainScope()
    val coreHost = host.appComponent
    val controller = host.uiConnection

    init {
        coreHost.favoritesLayout.addListener(this, false)
    }

    abstract fun onContentReady()

    open fun onClose() {
        // Stops coroutines launched in coroutineScope, so none keep running after the dialog
        // closes.
        coroutineScope.cancel()
        coreHost.favoritesLayout.removeListener(this)
    }

    fun focusAndShowInput(view: View) {
        view.requestFocus()
        host.inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        // Replaces any earlier focus listener on the view, so the keyboard is hidden once the view
        // loses focus.
        view.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                host.inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    fun dismiss() {
        coreHost.dialogManager.dismissDialog(model, false)
    }

    override fun onLayoutChanged(layout: FavoritesLayout) {
    }
}
