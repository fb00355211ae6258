package dralalio.launcher.dialog

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A bottom sheet listing the items of a [SelectionDialog].
 *
 * @param title the sheet's header text
 * @param isProUser whether the pro badge is shown
 */
abstract class ItemAdapterBase<M : SelectionDialog<*>>(
    host: DialogHost,
    model: M,
    title: CharSequence,
    isProUser: Boolean
) : RecyclerBottomSheet<M>(host, model, title, isProUser) {

    /**
     * The sheet's root container.
     */
    fun getContentView(): ViewGroup = sheetContainer

    /**
     * Java callers see this as recyclerView().
     */
    @JvmName("recyclerView")
    fun getRecyclerView(): RecyclerView = recyclerView

    fun getController(): M = model

    /**
     * This forwards to the model.
     */
    fun isSingleSelection() = model.isSingleSelection()

    /** Called once when the dialog closes */
    open fun onDismissed() {
    }

    override fun onClose() {
        // The subclass hook runs first, then the base class closes.
        onDismissed()
        super.onClose()
    }
}
