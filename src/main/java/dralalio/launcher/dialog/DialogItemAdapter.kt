/*
 * Binds a SelectionDialog's items, icon and click behaviour to the shared item-adapter base. When
 * the dialog closes, it decides whether to pass the checked ids to the controller's selection
 * callback.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.ImageView
import dralalio.launcher.R

class DialogItemAdapter<ItemId : Any>(
    host: DialogHost,
    config: SelectionDialog<ItemId>,
) : ItemAdapterBase<SelectionDialog<ItemId>>(
    host,
    config,
    config.createBuilder(),
    config.isProBadge()
) {
    // While set, the selection callback is skipped on dismissal; cleared once an item is picked
    private var pending = false
    private val iconView: ImageView = getContentView().findViewById(R.id.small_image_view)

    init{
        // Auto-dismiss dialogs start as pending. They reach the selection callback only if an item
        // click clears the flag before dismissal.
        pending = config.isAutoDismiss()
    }

    private val adapter: SelectionAdapter<ItemId> = SelectionAdapter(config.getItems(),
        {
            // The item-click path clears pending before any dismiss() call, so onDismissed sees
            // the pick.
            pending = false
            if (config.isDismissedOnClick()) dismiss()
        },
        { dismiss() },
        isSingleSelection())

    /**
     * This block must stay below the adapter property. Initializers and init blocks run in
     * declaration order, so placed earlier it would read adapter before it is assigned.
     */
    init {
        val visible = config.getIcon()?.let {
            iconView.apply {
                visibility = View.VISIBLE
                if(!config.isIconTinted()) imageTintList = null
                setImageDrawable(it)
            }
            true
        } ?: false
        if(!visible) iconView.visibility = View.GONE
        getRecyclerView().adapter = adapter
    }

    override fun onDismissed() {
        super.onDismissed()
        // The callback runs with the checked id collection as its receiver, through apply.
        if(!pending)
            getController().getSelectionCallback()?.let {
                adapter.getCheckedIds().apply(it)
            }
    }

    override fun clearHardwareLayers() {
        super.clearHardwareLayers()
        // The controller's selected ids are pushed back into the adapter only when non-empty.
        if(!getController().getSelectedIds().isEmpty()) {
            adapter.submitItems(getController().getSelectedIds())
        }
    }
}
