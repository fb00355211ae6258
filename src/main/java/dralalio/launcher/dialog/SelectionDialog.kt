package dralalio.launcher.dialog

import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.dialog.ItemListAdapter.CheckableItem
import dralalio.launcher.dialog.ItemListAdapter.SheetItem
import dralalio.launcher.dialog.ItemListAdapter.TextItem

/**
 * A list dialog of choices: radio buttons (one of them), check boxes and switches (any of them).
 * A [Builder] block fills it; the callback gets the ids checked when the dialog closes.
 */
class SelectionDialog<T : Any>(
    val host: CoreComponent,
    builder: (Builder) -> Unit
) : BaseModule() {

    /**
     * Lets a dialog be built from any DialogHost by passing on the host's app component.
     */
    constructor(host: DialogHost, builder: (Builder) -> Unit) : this(host.appComponent, builder)

    /** How an item shows whether it is chosen */
    enum class SelectionType(val layoutResId: Int) {
        CHECKBOX(R.layout.dialog_sheet_tile_checkbox),
        RADIO_BUTTON(R.layout.dialog_sheet_tile_radio_button),
        SWITCH(R.layout.dialog_sheet_tile_switch),
        NO_INDICATOR(R.layout.dialog_sheet_tile_no_selection_indicator)
    }

    private var title: CharSequence = ""
    /**
     * Defaults to true, so a dialog that never calls setSingleSelection closes on a click.
     * isAutoDismiss and isDismissedOnClick also follow this flag.
     */
    private var singleSelection = true
    private var collapsible = false
    private var proBadge = false
    private var icon: Drawable? = null
    private var iconTinted = true
    private var selectionCallback: ((Collection<T>) -> Unit)? = null
    /**
     * Headers and choices are kept in the order they were added. Each item's sortKey is the list
     * size at the moment it was added.
     */
    private val items = ArrayList<SheetItem>()

    /** Items whose checked state was changed after they were added: shown once the sheet is up */
    private val updatedItems = LinkedHashMap<Int, SheetItem>()

    /**
     * The builder block runs during construction. Every field it sets must be declared above this
     * block, because property initializers and init blocks run in textual order. A field declared
     * below would be reset after the block ran.
     */
    init {
        builder(Builder())
    }

    /**
     * The presenter is handed this module and reads the items, flags and callback through the
     * getters below.
     */
    override fun createModel(host: DialogHost): BaseDialogPresenter<BaseModule> = DialogItemAdapter(host, this)

    override fun isCollapsible() = collapsible

    /** The title of the sheet */
    fun createBuilder(): CharSequence = title

    fun isProBadge() = proBadge

    /** Whether the choice is given up when the dialog closes without a click on an item */
    fun isAutoDismiss() = singleSelection

    /** Whether a click on an item closes the dialog */
    fun isDismissedOnClick() = singleSelection

    fun isSingleSelection() = singleSelection

    fun getItems(): List<SheetItem> = items

    fun getIcon(): Drawable? = icon

    fun isIconTinted() = iconTinted

    fun getSelectionCallback(): ((Collection<T>) -> Unit)? = selectionCallback

    /**
     * Values follow the order in which their index was first put into updatedItems. Putting an
     * index again keeps its place in that order.
     */
    fun getSelectedIds(): Collection<SheetItem> = updatedItems.values

    inner class Builder {

        private val context get() = host.context

        private fun add(
            type: SelectionType,
            itemId: T,
            text: CharSequence,
            description: CharSequence? = null,
            icon: (suspend () -> Drawable?)? = null,
            checked: Boolean = false,
            exclusive: Boolean = type == SelectionType.RADIO_BUTTON
        ) {
            // A loader that yields null falls back to a transparent drawable, so the tile's loader
            // never returns null. With no icon at all, there is no loader.
            val loader: (suspend () -> Drawable)? = icon?.let { load -> { load() ?: EmptyDrawable } }
            // closeOnClick comes from exclusive, which defaults to true only for radio buttons.
            // The selection type's layout resource is passed as stableIdValue.
            items += CheckableItem(
                title = text,
                description = description,
                icon = loader,
                onCheckedChanged = null,
                sortKey = items.size,
                itemId = itemId,
                checked = checked,
                stableIdValue = type.layoutResId,
                closeOnClick = exclusive
            )
        }

        /**
         * getText keeps any styling of the string resource. An id of 0 or an unknown id throws
         * Resources.NotFoundException.
         */
        fun setTitle(@StringRes titleRes: Int) = setTitle(context.getText(titleRes))

        fun setTitle(title: CharSequence) {
            this@SelectionDialog.title = title
        }

        /** The title, as a string resource. */
        @get:StringRes
        @set:JvmName("assignTitle")
        var title: Int = 0
            set(value) {
                field = value
                // The resource is resolved at once, so 0 is not a way to clear the title.
                setTitle(value)
            }

        // An item whose [action] runs on each click, with the view and the new checked state.
        private fun addWithAction(
            type: SelectionType,
            itemId: T,
            text: CharSequence,
            description: CharSequence?,
            icon: (suspend () -> Drawable?)?,
            checked: Boolean,
            action: (android.view.View, Boolean) -> Unit
        ) {
            // Action items never close the dialog on click, whatever their selection type.
            val loader: (suspend () -> Drawable)? = icon?.let { load -> { load() ?: EmptyDrawable } }
            items += CheckableItem(
                title = text,
                description = description,
                icon = loader,
                onCheckedChanged = action,
                sortKey = items.size,
                itemId = itemId,
                checked = checked,
                stableIdValue = type.layoutResId,
                closeOnClick = false
            )
        }

        /** A switch of the preference [preferenceKey]; [action] gets the new state. */
        fun addSwitch(
            preferenceKey: T,
            @StringRes titleRes: Int,
            @StringRes chipLabelRes: Int = 0,
            iconProvider: (suspend () -> Drawable?)? = null,
            action: (android.view.View, Boolean) -> Unit,
            isOn: Boolean = false
        ) = addWithAction(
            SelectionType.SWITCH, preferenceKey, context.getText(titleRes),
            if (chipLabelRes != 0) context.getText(chipLabelRes) else null, iconProvider, isOn, action
        )

        /** An item without an indicator that runs [action] and leaves the dialog open. */
        fun addAction(
            preferenceKey: T,
            @StringRes titleRes: Int,
            @StringRes chipLabelRes: Int = 0,
            subtitle: CharSequence? = null,
            iconProvider: (suspend () -> Drawable?)? = null,
            action: (android.view.View, Boolean) -> Unit,
            isOn: Boolean = false
        ) = addWithAction(
            SelectionType.NO_INDICATOR, preferenceKey, context.getText(titleRes),
            subtitle ?: if (chipLabelRes != 0) context.getText(chipLabelRes) else null, iconProvider, isOn, action
        )

        /** `false`: any number of items may be checked and the dialog stays open on a click */
        fun setSingleSelection(single: Boolean) {
            // false also stops the dialog from giving up the choice when it is closed without a
            // click on an item.
            singleSelection = single
        }

        fun setIcon(icon: Drawable?, tinted: Boolean = true) {
            this@SelectionDialog.icon = icon
            iconTinted = tinted
        }

        fun setProBadge(visible: Boolean) {
            proBadge = visible
        }

        fun addHeader(@StringRes textRes: Int) = addHeader(context.getText(textRes))

        fun addHeader(text: CharSequence) {
            // The header draws its sortKey from the same counter as the choices, so it stays where
            // it was added.
            items += TextItem(text, items.size, R.layout.dialog_sheet_message)
        }

        /** A radio button item */
        fun singleSelection(
            item: T,
            text: CharSequence? = null,
            @StringRes tertiaryText: Int = 0,
            lateBinder: (suspend () -> Drawable?)? = null,
            label: CharSequence? = null,
            title: CharSequence? = null
        ) = add(
            SelectionType.RADIO_BUTTON,
            item,
            text ?: label ?: title ?: "",
            if (tertiaryText != 0) context.getText(tertiaryText) else null,
            lateBinder
        )

        /**
         * Same as the overload above, with the text taken from a string resource.
         */
        fun singleSelection(
            item: T,
            @StringRes text: Int,
            @StringRes tertiaryText: Int = 0,
            lateBinder: (suspend () -> Drawable?)? = null
        ) = singleSelection(item, context.getText(text), tertiaryText, lateBinder)

        /** A check box item */
        fun addItem(item: T, @StringRes titleRes: Int, @StringRes description: Int = 0) = add(
            SelectionType.CHECKBOX,
            item,
            context.getText(titleRes),
            if (description != 0) context.getText(description) else null
        )

        /** An item without an indicator that closes the dialog */
        fun addItem(
            item: T,
            title: CharSequence,
            subtitle: CharSequence? = null,
            iconLoader: (suspend () -> Drawable?)? = null
        ) = add(SelectionType.NO_INDICATOR, item, title, subtitle, iconLoader, exclusive = true)

        /**
         * Radio and no-indicator items close the dialog on click. Check boxes and switches leave
         * it open.
         */
        fun addItem(
            selectionType: SelectionType,
            itemId: T,
            text: CharSequence,
            imageLoader: (suspend () -> Drawable?)? = null,
            selected: Boolean = false
        ) = add(
            selectionType, itemId, text, icon = imageLoader, checked = selected,
            exclusive = selectionType == SelectionType.RADIO_BUTTON || selectionType == SelectionType.NO_INDICATOR
        )

        /** A switch item */
        fun addToggle(id: T, @StringRes title: Int, @StringRes summary: Int = 0, checked: Boolean = false) = add(
            SelectionType.SWITCH,
            id,
            context.getText(title),
            if (summary != 0) context.getText(summary) else null,
            checked = checked
        )

        /** One radio item each, labelled with the item's text; [callback] gets the chosen one */
        fun setItems(choices: List<T>, callback: (T) -> Unit) {
            // Each item is labelled with choice.toString(). Equal choices give several items with
            // the same id.
            for (choice in choices) {
                add(SelectionType.NO_INDICATOR, choice, choice.toString(), exclusive = true)
            }
            // Replaces any selection callback that was set before.
            setSelectionCallback(EmptyLoadCollectionFunction(callback))
        }

        /** Checks the item [itemId]: a radio item unchecks the others of the dialog */
        fun updateSelection(itemId: T) {
            // Only the first item with this id counts. If no item has the id, nothing changes.
            val target = items.indexOfFirst { it is CheckableItem<*> && it.itemId == itemId }
            if (target < 0) return
            val item = items[target] as CheckableItem<*>
            for ((index, other) in items.withIndex()) {
                if (other !is CheckableItem<*>) continue
                // Example: for a radio target, the target's checked state is flipped and every
                // other closing item is unchecked. A check box or switch target is only checked,
                // and the other items are left as they are.
                val checked = when {
                    index == target -> !item.closeOnClick || !other.checked
                    item.closeOnClick && other.closeOnClick -> false
                    else -> continue
                }
                // Only items whose checked state would change are replaced in items and recorded
                // in updatedItems under their index.
                if (checked != other.checked) {
                    @Suppress("UNCHECKED_CAST")
                    val copy = (other as CheckableItem<T>).copy()
                    items[index] = copy
                    updatedItems[index] = copy
                }
            }
        }

        fun setSelectionCallback(callback: ((Collection<T>) -> Unit)?) {
            selectionCallback = callback
        }

        /**
         * This and addSection are other names for setSelectionCallback; the last call wins.
         */
        fun setOnSelectListener(listener: ((Collection<T>) -> Unit)?) = setSelectionCallback(listener)

        fun addSection(actionCallback: ((Collection<T>) -> Unit)?) = setSelectionCallback(actionCallback)

        /** The dialog collapses (closes) on an outside dismiss, handing over the choice to [listener] */
        fun setCollapsible(collapsible: Boolean = true, listener: ((Collection<T>) -> Unit)? = null) {
            this@SelectionDialog.collapsible = collapsible
            // A null listener keeps the callback that was set before.
            if (listener != null) setSelectionCallback(listener)
        }
    }

    /**
     * A single shared, fully transparent ColorDrawable.
     */
    private object EmptyDrawable : android.graphics.drawable.ColorDrawable(0)
}
