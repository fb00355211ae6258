/*
 * Builds the rows of a dialog sheet: headers and messages, a positive action button, and checkable
 * tiles with a switch, checkbox, radio button or no indicator. Each row's layout resource doubles
 * as its view type, so createViewHolder maps each layout to one of three holders and throws on any
 * other. Checked state is never changed in place: a click makes a copy with the opposite state,
 * reports it through the item's callback, hands the copy to items and then calls onCheckedChange.
 * getCheckedIds reads the checked ids afterwards, and icons load in the given scope.
 */
package dralalio.launcher.dialog

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import app.launcher.ItemAdapter

import dralalio.launcher.R

import dralalio.launcher.util.SwitchCaseException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class ItemListAdapter<ItemId : Any>(
    list: List<SheetItem>,
    private val onCheckedChange: () -> Unit,
    private val onActionClick: () -> Unit,
    private val scope: CoroutineScope,
) : ItemAdapter<ItemListAdapter.SheetItem, ItemAdapter.BaseViewHolder<ItemListAdapter.SheetItem>>(
    ItemListAdapter.SheetItem::class.java, list) {
    /**
     * Items are ordered and matched only by sortKey, so two items with the same key count as the
     * same row; keys 3 and 7 compare as -4, so 3 sorts first.
     */
    abstract class SheetItem(val sortKey: Int) : ItemAdapter.Diffable<SheetItem> {
        override fun compareTo(other: SheetItem) = sortKey - other.sortKey
        override fun isSameItem(other: SheetItem) = sortKey == other.sortKey
        override fun areContentsSame(other: SheetItem) = true
    }

    open class TextItem(
        val title: CharSequence,
        sortKey: Int,
        private val stableIdValue: Int,
    ) : SheetItem(sortKey) {
        /**
         * The stable id value becomes the view type, which createViewHolder expects to be one of
         * its layout resources.
         */
        override val type get() = stableIdValue
    }

    /**
     * Action rows default to the positive-button layout, the only layout that createViewHolder
     * gives an ActionViewHolder.
     */
    open class ActionItem(
        title: CharSequence,
        sortKey: Int,
        layoutResId: Int = R.layout.dialog_sheet_button_positive,
        val onClick: ((View) -> Unit)?,
    ) : TextItem(title, sortKey, layoutResId)

    open class CheckableItem<ItemId>(
        title: CharSequence,
        val description: CharSequence?,
        val icon: (suspend () -> Drawable)?,
        protected val onCheckedChanged: ((View, Boolean) -> Unit)?,
        sortKey: Int,
        val itemId: ItemId,
        val checked: Boolean,
        stableIdValue: Int,
        val closeOnClick: Boolean,
    ) : TextItem(title, sortKey, stableIdValue) {
        /**
         * Caches the loaded icon and is carried into copies, so a toggled tile keeps it.
         */
        var drawable: Drawable? = null
        var iconMissing = icon == null
            private set

        /**
         * A tile needs redrawing when its checked state or icon source differs; the require fails
         * at once if a tile is compared with another kind of item.
         */
        override fun areContentsSame(other: SheetItem): Boolean {
            require(other is CheckableItem<*>)
            return super.areContentsSame(other)
                && checked == other.checked
                && icon == other.icon
        }

        fun notifyCheckedChanged(view: View) {
            onCheckedChanged?.invoke(view, checked)
        }

        /**
         * The copy flips checked, so it is the toggled version of this tile: an unchecked tile
         * copies to a checked one with the same sortKey, id and cached drawable.
         */
        open fun copy(): CheckableItem<ItemId> = CheckableItem(
            title = title,
            description = description,
            icon = icon,
            onCheckedChanged = onCheckedChanged,
            sortKey = sortKey,
            itemId = this@CheckableItem.itemId,
            checked = !checked,
            stableIdValue = type,
            closeOnClick = closeOnClick,
        ).apply {
            drawable = this@CheckableItem.drawable
            iconMissing = this@CheckableItem.iconMissing
        }
    }

    /**
     * The unchecked cast at the end lets each holder, typed to a narrower item, pass as the base
     * holder; binding relies on the item's type matching its layout.
     */
    override fun createViewHolder(
        view: View,
        viewType: Int,
    ): ItemAdapter.BaseViewHolder<SheetItem> = when (viewType) {
        R.layout.dialog_sheet_tile_switch,
        R.layout.dialog_sheet_tile_checkbox,
        R.layout.dialog_sheet_tile_radio_button,
        R.layout.dialog_sheet_tile_no_selection_indicator,
        -> CheckableViewHolder<CheckableItem<ItemId>>(view)

        R.layout.dialog_sheet_tile_subheader,
        R.layout.dialog_sheet_message,
        -> HeaderViewHolder<TextItem>(view)

        R.layout.dialog_sheet_button_positive -> ActionViewHolder<ActionItem>(view)
        else -> throw SwitchCaseException(viewType)
    } as ItemAdapter.BaseViewHolder<SheetItem>

    open inner class HeaderViewHolder<Item : TextItem>(view: View) : ItemAdapter.BaseViewHolder<Item>(view) {
        protected val headerTextView: TextView = itemView.findViewById(R.id.header_text_view)

        override fun bind(item: Item) {
            headerTextView.text = item.title
        }
    }

    open inner class ActionViewHolder<Item : ActionItem>(view: View) : HeaderViewHolder<Item>(view) {
        /**
         * The item's own handler runs first, then onActionClick, which fires for every action row.
         */
        init {
            (this as ItemAdapter.BaseViewHolder<SheetItem>).bindClickListener(itemView) { view, item: Item ->
                item.onClick?.invoke(view)
                onActionClick()
            }
        }
    }

    open inner class CheckableViewHolder<Item : CheckableItem<ItemId>>(view: View) :
        HeaderViewHolder<Item>(view) {
        private val compoundButton: CompoundButton? =
            itemView.findViewById(R.id.compound_button)
        private val iconView: ImageView? =
            itemView.findViewById(R.id.icon_image_view)
        private val secondaryTextView: TextView =
            itemView.findViewById(R.id.secondary_text_view)

        private var imageJob: Job? = null

        init {
            (this as ItemAdapter.BaseViewHolder<SheetItem>).bindClickListener(itemView) { view, item: Item ->
                if (item.closeOnClick) {
                    // single choice: toggle the checked item off and the clicked one on
                    if (!item.checked) {
                        // Only single-choice tiles that are checked or are the clicked one get
                        // copied with flipped state, so with A checked and B clicked, A comes back
                        // unchecked and B checked; each copy reports its new state.
                        items.addAll(items.mapNotNull {
                            (it as? CheckableItem<*>)
                                ?.takeIf {
                                    it.closeOnClick && (it.checked || it == item)
                                }
                                ?.copy()
                                ?.apply { notifyCheckedChanged(view) }
                        })
                    }
                } else {
                    // Multi-choice tiles flip on their own, and the copy, not the bound item,
                    // reports the new value.
                    items.add(item.copy().apply { notifyCheckedChanged(view) })
                }
                onCheckedChange()
            }
        }

        // shows the cached drawable or starts loading the icon
        private fun loadIcon(item: Item, imageView: ImageView) {
            imageView.run {
                // Cancelling the earlier job keeps a load started for a previous item from
                // reaching this recycled view.
                imageJob?.run {
                    cancel()
                    imageJob = null
                }
                // Rows without an icon source hide the view.
                visibility = if (item.icon == null) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                if (item.iconMissing) {
                    setImageDrawable(item.drawable)
                } else {
                    // The view is cleared and made transparent before the loader coroutine starts
                    // with this item and view.
                    setImageDrawable(null)
                    alpha = 0f
                    imageJob = scope.launch(block = ImageLoadContinuation(item, this))
                }
            }
        }

        override fun bind(item: Item) {
            super.bind(item)

            // Layouts without a compound button or icon view leave these fields null, so those
            // steps are skipped.
            compoundButton?.isChecked = item.checked

            secondaryTextView.run {
                val description = item.description
                // Null and empty descriptions both hide the secondary line.
                if (description.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = description
                }
            }

            iconView?.let { loadIcon(item, it) }
        }
    }

    /**
     * Collects the itemId of every checked tile in list order; the cast to ItemId is unchecked.
     */
    fun getCheckedIds(): Collection<ItemId> = items.mapNotNull {
        (it as? CheckableItem<*>)?.takeIf { it.checked }?.let { it.itemId as ItemId }
    }

    /**
     * New items go through the same items.addAll that clicks use to hand back toggled copies.
     */
    fun submitItems(items: Collection<SheetItem>) = this.items.addAll(items)
}
