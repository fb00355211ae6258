package dralalio.launcher.dialog

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.dialog.ItemListAdapter.ActionItem
import dralalio.launcher.dialog.ItemListAdapter.CheckableItem
import dralalio.launcher.dialog.ItemListAdapter.SheetItem
import dralalio.launcher.dialog.ItemListAdapter.TextItem

/**
 * The model of a list sheet of tiles (one of them is chosen). Its [Builder], made by
 * [createBuilder], is filled by [populator] when the tiles are first read.
 */
abstract class ItemDialogConfig<T : Any>(
    val environment: CoreComponent,
    private val populator: Builder.() -> Unit
) : BaseModule() {

    /**
     * This comes from the component graph.
     */
    val context: Context get() = environment.context

    /**
     * This is set only through Builder.setTitle, so it stays empty until [tiles] has run the
     * populator.
     */
    var title: CharSequence = ""
        private set

    /** Whether choosing a tile closes the sheet */
    var dismissOnSelect = false
        private set

    /** Called with the chosen tiles when the sheet closes after a choice */
    var onSelected: ((Collection<T>) -> Unit)? = null
        private set

    /** The sheet's header text */
    val dialogStyle: CharSequence
        get() {
            // Reading [tiles] runs the populator, which sets the title. Without this read, the
            // header could be empty.
            tiles
            return title
        }

    private val builtTiles = ArrayList<SheetItem>()
    /**
     * This is set before the populator runs, so a read of [tiles] inside the populator returns the
     * partial list instead of recursing. If the populator throws, later reads keep the tiles added
     * so far.
     */
    private var built = false

    val tiles: List<SheetItem>
        get() {
            if (!built) {
                built = true
                createBuilder().populator()
            }
            // This returns the live list, so later Builder edits show through.
            return builtTiles
        }

    /** Whether the choice is given up when the sheet closes without a choice */
    fun isAutoDismiss() = dismissOnSelect

    /**
     * This is open so a subclass can supply its own Builder.
     */
    open fun createBuilder(): Builder = Builder()

    open inner class Builder {

        val context: Context get() = this@ItemDialogConfig.context

        // Writes go straight into the list that [tiles] returns.
        val items: MutableList<SheetItem> get() = builtTiles

        fun setTitle(@StringRes titleRes: Int) = setTitle(context.getText(titleRes))

        fun setTitle(text: CharSequence) {
            title = text
        }

        fun addHeader(@StringRes textRes: Int) {
            // items.size is the index the tile gets as it is added.
            items += TextItem(context.getText(textRes), items.size, R.layout.dialog_sheet_tile_subheader)
        }

        /** Checks the tile of [option] and unchecks the others */
        fun updateSelection(option: T) {
            for ((index, item) in items.withIndex()) {
                if (item !is CheckableItem<*>) continue
                // A tile is due when its id matches [option] but it is unchecked, or when it is
                // checked but does not match.
                if ((item.itemId == option) != item.checked) {
                    items[index] = item.copy()
                }
            }
        }

        /**
         * @param dismissOnSelection whether choosing a tile closes the sheet
         * @param callback gets the chosen tiles
         */
        fun show(dismissOnSelection: Boolean, callback: ((Collection<T>) -> Unit)?) {
            // Both values replace earlier ones; a null callback clears it.
            dismissOnSelect = dismissOnSelection
            onSelected = callback
        }

        fun addButton(@StringRes textRes: Int, onClick: ((View) -> Unit)?) {
            // The tile's index is its position when added, and a null onClick is allowed.
            items += ActionItem(context.getText(textRes), items.size, onClick = onClick)
        }
    }
}
