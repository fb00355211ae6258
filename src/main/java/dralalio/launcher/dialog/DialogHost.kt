package dralalio.launcher.dialog

import android.view.inputmethod.InputMethodManager
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.BaseActivity

/**
 * An activity that shows the dialogs of a [DialogManager]: it holds the presenter of the dialog
 * being shown and the container its views are added to.
 */
interface DialogHost : LifecycleOwner {

    /** The application's component graph */
    val appComponent: AppComponent

    /** The activity itself */
    val uiConnection: BaseActivity

    /** The view the dialog views are added to */
    val container: ViewGroup

    /** The screen this host belongs to; dialogs of another tab are not shown here */
    val sheetTab: SheetTab

    /**
     * The keyboard service of the host activity.
     */
    val inputMethodManager: InputMethodManager

    /** The presenter of the dialog being shown, or `null` */
    val presenter: BaseDialogPresenter<BaseModule>?

    fun attachPresenter(presenter: BaseDialogPresenter<BaseModule>?)
}
