/*
 * Base for dialog modules: each builds its presenter from a host and defaults to non-collapsible,
 * cancelable, with a no-op reset.
 */
package dralalio.launcher.dialog

abstract class BaseModule {

    var selection : SheetTab? = null

    abstract fun createModel(host: DialogHost): BaseDialogPresenter<out BaseModule>

    open fun isCollapsible(): Boolean = false

    open fun isCancelable() = true

    open fun onReset() {
    }
}
