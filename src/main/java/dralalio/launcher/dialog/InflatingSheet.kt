package dralalio.launcher.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

abstract class InflatingSheet<out DM : BaseModule>(
    host: DialogHost,
    model: DM
) : BaseDialogPresenter<DM>(host, model) {

    protected val inflater: LayoutInflater = host.uiConnection.getLayoutInflater()
    private val container: ViewGroup = host.container

    protected open fun containerView(): ViewGroup
            = contentContainer

    /** The view the content layout is added to */
    protected open val contentContainer: ViewGroup get() = container

    /** The host's view the dialog views are added to */
    protected val rootContainer: ViewGroup get() = container

    protected abstract val layoutResId: Int

    fun inflateContent(): ViewGroup {
        val view = inflater.inflate(layoutResId, containerView(), false)
        containerView().addView(view)
        return view as ViewGroup
    }

    protected fun layoutInflater(): LayoutInflater = inflater

    /** This presenter, with its model (the names the onboarding dialogs use). */
    protected val presenter: BaseDialogPresenter<DM> get() = this

    /** The dialog's root view in the host's container, made by [createContainer]. */
    protected lateinit var rootView: ViewGroup
        private set

    /** Inflates the dialog's layout into the host's container and keeps it as [rootView]. */
    protected fun createContainer(): ViewGroup = createDialogRoot().also { rootView = it }

    /** Inflates the dialog's layout into the host's container */
    protected fun createDialogRoot(): ViewGroup {
        val view = inflater.inflate(layoutResId, rootContainer, false) as ViewGroup
        rootContainer.addView(view)
        return view
    }

    /** Inflates the sheet's layout into the sheet root and makes it a bottom sheet */
    protected fun findSheetContainer(): ViewGroup {
        val sheet = inflateContent()
        val params = sheet.layoutParams
        if (params is CoordinatorLayout.LayoutParams && params.behavior !is BottomSheetBehavior<*>) {
            params.behavior = BottomSheetBehavior<ViewGroup>().apply { isHideable = true }
            sheet.layoutParams = params
        }
        return sheet
    }
}
