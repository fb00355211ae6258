/*
 * Feeds a RecyclerView of launcher tiles from a list of ListItemBase rows, picking a holder class
 * by each row's viewType and handing binding, taps, long taps, swipes and payload rebinds to the
 * row objects. New data arrives through updateItems, which either replaces everything or diffs the
 * old list against the new one with ItemDiffCallback. The nested holders look up their child views
 * once at construction. Through the ItemInfo2 they receive, they wire click listeners back to this
 * adapter, which resolves each click against the current items by adapter position. Drop and move
 * checks go to container.modelManager, and icon-load feedback goes to container.toolbarController.
 */
package app.launcher

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationActionItem
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.onHolderTouched
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.WidgetItemView
import dralalio.launcher.widget.WidgetViewHolder
import com.google.android.material.chip.ChipGroup
import java.io.Serializable

/**
 * Implements ItemInfo2 and ItemMoveListener so holders and drag or swipe callbacks can call back
 * into it; container supplies the context, model manager, toolbar controller and icon manager used
 * below.
 */
class AppListAdapter2(
    private val container: AppComponent
) : RecyclerView.Adapter<AppListAdapter2.BaseViewHolder>(),
    ItemMoveListener,
    Serializable,
    ItemInfo2 {

    /**
     * Replaced only as a whole by updateItems, never edited in place; every position RecyclerView
     * hands in indexes this list, so it must stay in step with the notify calls made for it.
     */
    var items: List<ListItemBase> = emptyList()
        private set

    init {
        // Row ids from getItemId let RecyclerView match holders and animations to rows across full
        // reloads, so itemId has to be unique within one list.
        setHasStableIds(true)
    }

    /**
     * Reads items.size at call time, so it must run after items is reassigned; notifyAllRemoved
     * must run before.
     */
    private fun notifyAllInserted() {
        notifyItemRangeInserted(0, items.size)
    }

    private fun notifyAllRemoved() {
        notifyItemRangeRemoved(0, items.size)
    }

    /**
     * Sends no payload, so every visible row goes through a full bind in onBindViewHolder.
     */
    fun notifyAllChanged() {
        notifyItemRangeChanged(0, items.size)
    }

    override fun getItemId(position: Int): Long {
        return items[position].itemId
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The position is read when the tap happens rather than captured at bind time, because a
     * recycled holder may now show another row; NO_POSITION means the row is being removed or laid
     * out, and the tap is dropped.
     */
    override fun bindClickListener(holder: BaseViewHolder, view: View) {
        view.setOnClickListener {
            val i = holder.adapterPosition
            if (i != RecyclerView.NO_POSITION) {
                val item = items[i]
                // a row with actions of its own takes the taps on its buttons; a tap on the row itself opens it
                if (item is ClickableItem && it !== holder.itemView) item.onClick(holder, it) else item.handleTap(holder, it)
            }
        }
    }

    override fun bindLongClickListener(holder: BaseViewHolder, view: View) {
        view.setOnLongClickListener { onItemLongClick(holder, it) }
    }

    /**
     * The row's own answer is returned, so false leaves the long press unconsumed; a holder
     * without a position also yields false.
     */
    fun onItemLongClick(holder: BaseViewHolder, view: View): Boolean {
        val i = holder.adapterPosition
        return if (i != RecyclerView.NO_POSITION) {
            items[i].handleLongTap(holder, view)
        } else {
            false
        }
    }

    /**
     * Besides NO_POSITION, the bound check returns null for a holder whose stale position lies
     * past the end of a list that was just replaced.
     */
    override fun getItemAt(holder: RecyclerView.ViewHolder): ListItemBase? {
        val i = holder.adapterPosition
        return if (i != RecyclerView.NO_POSITION && i < items.size) items[i] else null
    }

    /**
     * Only holders that are BaseIconPreference take part. When the row's level has bit 4 set, the
     * row is treated as an AppRow, and toolbarController decides from its item and icon view
     * whether to vibrate; for example, level 6 (binary 110) qualifies and level 3 does not. A
     * missing row is reported to ErrorReporter instead of being thrown.
     */
    override fun onIconLoaded(holder: BaseViewHolder, animate: Boolean) {
        val hsi = getItemAt(holder)
        val iconVh = holder as? BaseIconPreference
        if (iconVh != null) {
            when {
                hsi != null && (hsi.level and 4) != 0 -> {
                    val shouldVibrate = container.toolbarController.shouldRefresh((hsi as AppRow).item, iconVh.iconImageView)
                    if (shouldVibrate) {
                        LauncherUtil.vibrate(container.context)
                    }
                }
                hsi == null -> ErrorReporter.recordException(RuntimeException("hsi == null || viewHolder.iconImageView == null"))
                else -> Unit
            }
        }
    }

    /**
     * Passes this adapter as the ItemInfo2, so the new holder's listeners route back here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return create(container, this, parent, viewType)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        items[position].bind(holder)
    }

    /**
     * An empty payload list is RecyclerView's signal for a plain change, so the row is fully
     * bound. Otherwise each coalesced payload is applied in turn: code 1 refreshes only the
     * checked state, 3 only the notification actions, and 2 fully binds rows that are
     * RebindableItem. Unknown codes, and rows not of the matching type, are skipped without any
     * rebind.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            items[position].bind(holder)
            return
        }
        val item = items[position]
        // Each payload code asks for a partial rebind of one part of the tile
        for (payload in payloads) {
            if (payload == null) {
                continue
            }
            when (payload) {
                1 -> (item as? CheckableItem)?.updateCheckedState(holder as CheckableViewHolder)
                3 -> (item as? NotificationActionItem)?.updateActions(holder)
                2 -> (item as? RebindableItem)?.bind(holder)
            }
        }
    }

    /**
     * Drops any pending toolbar work as soon as a holder is picked up.
     */
    override fun onItemSelected(holder: BaseViewHolder) {
        container.toolbarController.cancelPending()
    }

    /**
     * Pinned rows take two spans and all others one; a pinned row at position 0 gives 2.
     */
    fun spanSizeOf(position: Int): Int {
        return if (items[position].isPinned) 2 else 1
    }

    /**
     * Whether a row may be dropped is decided by modelManager.isDismissible.
     */
    override fun canDrop(info: ListItemBase): Boolean {
        return container.modelManager.isDismissible(info)
    }

    /**
     * Returns only modelManager's verdict on moving from i to j; no notify call is made here.
     */
    override fun moveItem(i: Int, j: Int): Boolean {
        return container.modelManager.canMoveItem(i, j)
    }

    /**
     * Only tells RecyclerView that the row at the holder's current position is gone; items is not
     * touched by this method.
     */
    override fun onItemDismissed(holder: BaseViewHolder) {
        val i = holder.adapterPosition
        if (i != RecyclerView.NO_POSITION) {
            notifyItemRemoved(i)
        }
    }

    /**
     * The row gets its own position and the swipe direction and decides what the swipe does.
     */
    override fun onItemSwiped(holder: BaseViewHolder, direction: Int) {
        val i = holder.adapterPosition
        if (i != RecyclerView.NO_POSITION) {
            items[i].onSwiped(i, direction)
        }
    }

    /**
     * Clearing the animation on detach keeps a recycled holder from carrying a running animation
     * into its next row.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.cancelAnimation()
    }

    /**
     * Once a drag or swipe interaction ends, the model manager is asked to refresh.
     */
    override fun onItemCleared(holder: RecyclerView.ViewHolder) {
        val modelManager = container.modelManager
        modelManager.refresh()
    }

    /**
     * There are three paths. From an empty list, everything is inserted with no diff. With
     * fullReload, the old count is removed, then the new count inserted, in that order because
     * both calls read items.size. Otherwise DiffUtil compares the lists synchronously on this
     * thread, and items is swapped before dispatch so the binds it triggers read the new list. For
     * example, old [A,B,C] and new [A,C,D] with matching ids for A and C give a removal of B and
     * an insertion of D; A and C are rebound only if their contents differ.
     */
    fun updateItems(newItems: List<ListItemBase>, fullReload: Boolean) {
        if (items.isEmpty()) {
            items = newItems
            notifyAllInserted()
            return
        }
        if (fullReload) {
            notifyAllRemoved()
            items = newItems
            notifyAllInserted()
            return
        }
        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(items, newItems))
        items = newItems
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Matches by reference, either the row itself or an AppRow wrapping that object, and returns
     * -1 when none matches.
     */
    fun indexOfItem(item: Any?): Int = items.indexOfFirst { it === item || (it is AppRow && it.item === item) }

    /**
     * Unlike indexOfItem, this compares with equals on info and returns the first AppItem match or
     * -1.
     */
    fun indexOfApp(info: AppInfo): Int {
        return items.indexOfFirst { it is AppItem && it.info == info }
    }

    /**
     * With bindClickListener true, click and long click are wired to the whole item view at
     * construction. create passes false for padding, section header and headline rows so they
     * ignore taps.
     */
    open class BaseViewHolder(
        protected val launcher: AppComponent,
        clickListener: ItemInfo2,
        view: View,
        bindClickListener: Boolean = true,
    ) : ItemHolders.Holder(view) {

        init {
            if (bindClickListener) {
                clickListener.bindClickListener(this, view)
                clickListener.bindLongClickListener(this, view)
            }
        }

        /**
         * Called from onViewDetachedFromWindow.
         */
        fun cancelAnimation() {
            itemView.clearAnimation()
        }

        override fun toString(): String {
            return "Gw7v2zWyf/AqaQ()"
        }

        open fun canSwipe() = false
    }

    /**
     * The layout must contain header_text_view; create uses this holder for section headers, empty
     * states and text-only tiles.
     */
    open class HeaderViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        view: View,
        bindClickListener: Boolean = true,
    ) : BaseViewHolder(launcher, clickListener, view, bindClickListener) {

        val headerTextView: TextView = view.findViewById(R.id.header_text_view)
    }

    class HeadlineViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        view: View,
        bindClickListener: Boolean,
    ) : AppListAdapter2.HeaderViewHolder(launcher, clickListener, view, bindClickListener) {

        /**
         * The typeface from the editor's appearance is applied once at construction, so a later
         * change to it reaches only holders created afterwards.
         */
        val contentTextView: TextView = view.findViewById(R.id.content_text_view)
        init {
            headerTextView.typeface = launcher.editor.appearance.typeface
        }
    }

    /**
     * showExpandIcon is forwarded as backgroundEnabled; swipe_container is optional in the layout,
     * and actionView is null without it.
     */
    open class ActionViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        view: View,
        bindClickListener: Boolean,
        showExpandIcon: Boolean,
    ) : BaseIconPreference(
        launcher,
        clickListener,
        view,
        bindClickListener,
        backgroundEnabled = showExpandIcon
    ) {

        val container: View = view.findViewById(R.id.container)

        val actionView: View? = view.findViewById(R.id.swipe_container)

        init {
            if (actionView != null) {
                val swipeImage: ImageView = actionView.findViewById(R.id.swipe_image_start)
                val swipeText: TextView = actionView.findViewById(R.id.swipe_text_start)
            }
        }
        /**
         * The defaults are dismissible and checked; DetailViewHolder turns isChecked off and
         * ActionsNotificationViewHolder turns it back on.
         */
        open fun isDismissible() = true

        open fun isChecked() = true

        override fun toString(): String {
            return "HhDj3BiZeucickcXXZhWckil8chHPA{" + super.toString() + "}"
        }
    }
    /**
     * Besides the whole-row click, the expand button is wired to the same click handler. Because
     * the tapped view is not itemView, a ClickableItem row gets onClick for it. hasExpandButton
     * runs during this init, before any subclass fields exist, so overrides must not read subclass
     * state.
     */
    open class DetailViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        view: View,
        showExpandIcon: Boolean,
    ) : ActionViewHolder(
        launcher,
        clickListener,
        view,
        bindClickListener = true,
        showExpandIcon = showExpandIcon
    ) {

        /**
         * The three header texts are looked up inside header_view, so they must be its
         * descendants.
         */
        private val headerView: View = view.findViewById(R.id.header_view)

        val appNameText = headerView.findViewById<TextView>(R.id.app_name_text)

        val secondaryText = headerView.findViewById<TextView>(R.id.time_divider)

        val tertiaryText = headerView.findViewById<TextView>(R.id.time)

        val contentView: AppCompatTextView = view.findViewById(R.id.content_text_view)

        init {
            if (hasExpandButton()) {
                clickListener.bindClickListener(this, view.findViewById(R.id.expand_button))
            }
        }

        override fun isDismissible() = true

        override fun isChecked() = false

        protected open fun hasExpandButton() = true

        override fun toString(): String {
            return "HRXv2hS4ZNogb10CYpJScWml8/pLK6MQPeNQfF8{" + super.toString() + "}"
        }
    }

    /**
     * Inflates its own layout and reports no expand button, so that layout need not contain
     * expand_button.
     */
    class ActionsNotificationViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        viewGroup: ViewGroup
    ) : DetailViewHolder(
        launcher,
        clickListener,
        inflateView(viewGroup, R.layout.actions_tile_notification),
        showExpandIcon = false,
    ) {
        val leadingImage = itemView.findViewById<ImageView>(R.id.small_image_view)

        val badgeImage = itemView.findViewById<ImageView>(R.id.big_picture)

        val chipGroup = itemView.findViewById<ChipGroup>(R.id.chip_group)

        override fun hasExpandButton() = false
        override fun isChecked() = true
        override fun toString(): String {
            return "CB/6zRO5dvABdEANbZhQZHSj8sJ0J7EvGuBYfUj5{" + super.toString() + "}"
        }
    }

    /**
     * Always binds clicks; the action text is underlined, and the icon manager styles the
     * background and sizes the icon frame once per holder.
     */
    class InfoViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        viewGroup: ViewGroup
    ) : BaseViewHolder(launcher, clickListener, inflateView(viewGroup, R.layout.home_tile_info), true) {
        private val backgroundView: View = itemView.findViewById(R.id.background_view)

        val iconFrame: View = itemView.findViewById(R.id.icon_frame)

        var iconImageView: ImageView = itemView.findViewById(R.id.icon_image_view)
            private set

        val actionTextView: TextView = itemView.findViewById(R.id.action_1_text)

        var headerTextView: TextView = itemView.findViewById(R.id.header_text_view)
            private set

        init {
            actionTextView.paintFlags = actionTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            launcher.iconManager.applyBackground(backgroundView)
            launcher.iconManager.setViewSize(iconFrame)
        }

        override fun toString(): String {
            return "BAnswyu0duMHdFgAboM{" + super.toString() + "}"
        }
    }

    /**
     * hasSameId decides which old and new rows are the same row, giving moves, inserts and
     * removals. hasSameStateAndPosition decides whether a matched row needs rebinding. The old
     * list is held here because items is replaced right after the diff.
     */
    private class ItemDiffCallback(
        private val oldList: List<ListItemBase>,
        private val newList: List<ListItemBase>,
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].hasSameId(newList[newItemPosition])
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].hasSameStateAndPosition(newList[newItemPosition])
        }
    }

    companion object {

        /**
         * Each number must match the viewType a row reports through getItemViewType. Any unlisted
         * number, such as 21 or 23, throws SwitchCaseException. Several types share a holder class
         * with different layouts, for instance 0, 7 and 19 all build a BaseIconPreference.
         */
        fun create(launcher: AppComponent, clickListener: ItemInfo2, parent: ViewGroup, viewType: Int): BaseViewHolder {
            return when (viewType) {
                0 -> {
                    val view = inflateView(parent, R.layout.home_tile_default)
                    BaseIconPreference(launcher, clickListener, view)
                }
                1 -> {
                    val view = inflateView(parent, R.layout.home_tile_padding)
                    BaseViewHolder(launcher, clickListener, view, false)
                }
                // This tile gets clickListener.tileHandler() rather than the adapter itself as its
                // handler.
                2 -> AtAGlanceTile(launcher, clickListener.tileHandler(), parent)
                3 -> InfoViewHolder(launcher, clickListener, parent)
                4 -> {
                    DetailViewHolder(
                        launcher,
                        clickListener,
                        inflateView(parent, R.layout.home_tile_notification_preview),
                        showExpandIcon = true
                    )
                }
                5 -> {
                    ActionsNotificationViewHolder(launcher, clickListener, parent)
                }
                6 -> {
                    MediaHsiViewHolder(launcher, clickListener, parent)
                }
                7 -> {
                    // a contextual suggestion (ContextualItemHolder)
                    BaseIconPreference(launcher, clickListener, inflateView(parent, R.layout.home_tile_default))
                }
                8 -> {
                    val view: View = inflateView(parent, R.layout.home_tile_section_header)
                    HeaderViewHolder(launcher, clickListener, view, bindClickListener = false)
                }
                9 -> {
                    BaseIconPreference(launcher, clickListener, inflateView(parent, R.layout.actions_tile_default), backgroundEnabled = false)
                }
                10 -> {
                    CheckableTileViewHolder(launcher, clickListener, parent)
                }
                11 -> {
                    CheckboxViewHolder(launcher, clickListener, parent)
                }
                12 -> {
                    DragTileViewHolder(launcher, clickListener, parent)
                }
                13 -> {
                    HeaderViewHolder(launcher, clickListener, inflateView(parent, R.layout.actions_tile_empty_state))
                }
                14 -> {
                    val view: View = inflateView(parent, R.layout.home_tile_text_only)
                    HeaderViewHolder(launcher, clickListener, view)
                }
                15 -> {
                    val view: View = inflateView(parent, R.layout.home_tile_custom_icon)
                    HomeTile(launcher, clickListener, view)
                }
                16 -> {
                    val view = inflateView(parent, R.layout.home_tile_widget_preview_secondary)
                    IconTextPreference(launcher, clickListener, view)
                }
                17 -> {
                    WidgetItemView(launcher, clickListener, parent)
                }
                18 -> {
                    val view = inflateView(parent, R.layout.home_tile_widget)
                    WidgetViewHolder(launcher, clickListener, view)
                }
                19 -> {
                    BaseIconPreference(launcher, clickListener, inflateView(parent, R.layout.actions_tile_default))
                }
                20 -> {
                    val view: View = inflateView(parent, R.layout.actions_tile_widget)
                    WidgetViewHolder(launcher, clickListener, view)
                }
                22 -> {
                    SearchTile(launcher, clickListener, parent, addMargin = false)
                }
                24 -> {
                    val view = inflateView(parent, R.layout.home_tile_shortcut_preview_header)
                    BaseIconPreference(launcher, clickListener, view, backgroundEnabled = false)
                }
                25 -> {
                    ShortcutPreviewTile(launcher, clickListener, parent)
                }
                26 -> {
                    ButtonViewHolder(launcher, clickListener, parent, ContextColors.getDrawable(launcher.context, R.drawable.ic_delete_24dp))
                }
                27 -> {
                    val view: View = inflateView(parent, R.layout.home_tile_headline)
                    HeadlineViewHolder(launcher, clickListener, view, bindClickListener = false)
                }
                else -> throw SwitchCaseException(viewType)
            }
        }
    }

    /**
     * The given drawable goes into the button, and the button's touch bounds get the shared click
     * handler in addition to the whole row. The handler thus sees iconContainer as the tapped
     * view, and a ClickableItem row gets onClick; type 26 uses this holder with a delete icon.
     */
    open class ButtonViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        viewGroup: ViewGroup,
        uninstalledDrawable: Drawable?,
    ) : BaseIconPreference(
        launcher,
        clickListener,
        inflateView(viewGroup, R.layout.home_tile_secondary_button)
    ) {
        val iconContainer: View = itemView.findViewById(R.id.button_touch_bounds)

        val uninstallButton = itemView.findViewById<ImageView>(R.id.button_icon)

        init {
            uninstallButton.setImageDrawable(uninstalledDrawable)
            clickListener.bindClickListener(this, iconContainer)
        }

        override fun toString(): String {
            return "AAj8zR+xdsImfkMsZJ1XYHI{" + super.toString() + "}"
        }
    }

    /**
     * On ACTION_DOWN over the handle, the HomeActivity view model is told that this holder was
     * touched. This happens only while the weak reference still yields a HomeActivity. Returning
     * false leaves the event unconsumed, so click handling continues.
     */
    class DragTileViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        viewGroup: ViewGroup
    ) : ButtonViewHolder(
        launcher,
        clickListener,
        viewGroup,
        ContextColors.getDrawable(launcher.context, R.drawable.ic_drag_indicator_24dp)
    ) {
        init {
            iconContainer.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    with(launcher.appEnvironment) {
                        withActivity { weakRef ->
                            (weakRef.get() as? HomeActivity)?.viewModel.onHolderTouched(this@DragTileViewHolder)
                        }
                    }
                }
                false
            }
        }
    }

    /**
     * Subclasses choose the layout, which must contain compound_button. When button_touch_bounds
     * exists, it gets the shared click handler and reports ACTION_DOWN to the HomeActivity view
     * model without consuming the event, just as the drag handle does.
     */
    abstract class CheckableViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        viewGroup: ViewGroup,
        viewResId: Int,
    ) : BaseIconPreference(launcher, clickListener, inflateView(viewGroup, viewResId)) {
        val checkBox: CompoundButton = itemView.findViewById(R.id.compound_button)

        val checkTouchBounds: View? = itemView.findViewById(R.id.button_touch_bounds)

        init {
            if (checkTouchBounds != null) {
                clickListener.bindClickListener(this, checkTouchBounds)
                checkTouchBounds.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        with(launcher.appEnvironment) {
                            withActivity { weakRef ->
                                (weakRef.get() as? HomeActivity)?.viewModel.onHolderTouched(this@CheckableViewHolder)
                            }
                        }
                    }
                    false
                }
            }
        }

        override fun toString(): String {
            return "Dg/vzxa8cfgqTV0BfLlcaWSv7w{" + super.toString() + "}"
        }
    }

    /**
     * Differs from CheckboxViewHolder only in its layout.
     */
    class CheckableTileViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        viewGroup: ViewGroup
    ) : CheckableViewHolder(launcher, clickListener, viewGroup, R.layout.home_tile_checkable)

    /**
     * Uses the selectable layout; all behaviour comes from CheckableViewHolder.
     */
    class CheckboxViewHolder(
        launcher: AppComponent,
        clickListener: ItemInfo2,
        viewGroup: ViewGroup
    ) : CheckableViewHolder(
        launcher,
        clickListener,
        viewGroup,
        R.layout.home_tile_selectable
    )

}
