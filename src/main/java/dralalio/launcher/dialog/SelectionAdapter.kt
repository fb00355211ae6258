package dralalio.launcher.dialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * The list of a [SelectionDialog]'s items.
 *
 * @param singleSelection whether a click on an item is the choice (the dialog then closes)
 */
class SelectionAdapter<ItemId : Any>(
    list: List<ItemListAdapter.SheetItem>,
    onCheckedChange: () -> Unit,
    onActionClick: () -> Unit,
    val singleSelection: Boolean,
    scope: CoroutineScope = MainScope()
) : ItemListAdapter<ItemId>(list, onCheckedChange, onActionClick, scope)
