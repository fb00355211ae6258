package dralalio.launcher.dialog

import android.view.LayoutInflater
import android.view.ViewGroup

abstract class InflatingSheet<DM : BaseModule>(
    host: DialogHost,
    model: DM
) : BaseDialogPresenter<DM>(host, model) {

    protected val inflater: LayoutInflater = host.uiConnection.getLayoutInflater()
    private val container: ViewGroup = host.container

    protected open fun containerView(): ViewGroup
            = container

    protected abstract fun getLayoutResId(): Int

    fun inflateContent(): ViewGroup {
        val view = inflater.inflate(getLayoutResId(), containerView(), false)
        containerView().addView(view)
        return view as ViewGroup
    }

    protected fun layoutInflater(): LayoutInflater = inflater
}
