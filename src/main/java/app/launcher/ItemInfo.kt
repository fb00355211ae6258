package app.launcher

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.scrollbar.ListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The package and user an item belongs to; shortcuts pass it under this name. */
typealias LauncherSettings = PackageUser

/** The apps of the home screen are items like any other. */
typealias AppEntry = ItemInfo

/**
 * A launcher item: an app, a shortcut, a widget or an action. It belongs to a package and user ([container]) and
 * is stored under its [key] (id and type). [bind] sets what it shows; subclasses open it and make its icon.
 */
open class ItemInfo(
    val app: CoreComponent,
    val container: PackageUser,
    val key: EntryKey
) : app.launcher.ListItem {
    /**
     * Read from the component on each access.
     */
    val context: Context get() = app.context

    /** The key of the item (its id and type). */
    val info: EntryKey get() = key

    val itemId: Int get() = key.id

    val itemType: Int get() = key.type

    val packageName: String get() = container.packageName

    val packageUser: PackageUser get() = container

    /** The package the item is shown under. */
    val containerTitle: String get() = container.packageName

    /**
     * Set only through bind; it is empty until the item is bound.
     */
    var title: String = ""
        private set

    /** The label the list sorts and searches by. */
    final override var label: String = ""
        private set

    /** The label the widget list shows for the item. */
    val detailsLabel: CharSequence get() = label

    /**
     * Set by bind. When icon is read, this comes before createIcon.
     */
    var customIcon: Drawable? = null
        private set

    var category: Int = 0
        private set

    var section: ListItem = ListItem.sharedInstance
        private set

    var column: Int = 0
        private set

    /** The usage of the item (its tier, see MostUsedApps), as the App table's usage column stores it. */
    var row: Int = 0
        private set

    /** The usage tier of the item (see MostUsedApps). */
    val tier: Int get() = row

    /** When the item was opened last (ms), 0 when never. */
    var lastOpened: Long = 0L
        private set

    override val displayName: String get() = title

    /** Until when (ms) the opens of the item are not logged again (EventLogger, as its open_action). */
    private var nextLogTime = 0L

    /** Whether an open at [time] is logged: once every three minutes per item. */
    fun allowRefresh(time: Long): Boolean {
        // An open exactly at nextLogTime is still refused. For example, an open at 1000 blocks
        // until 181000, and an open at 181001 is logged again.
        if (time <= nextLogTime) return false
        nextLogTime = time + 180000
        return true
    }

    val position: Int get() = column

    override val isVisible: Boolean get() = true

    /**
     * Follows isVisible, so it is always true unless a subclass overrides isVisible.
     */
    override val isEnabled: Boolean get() = isVisible

    /** A badge drawn over the icon; items have none of their own. */
    override val iconOverlay: Drawable? get() = null

    /**
     * Subclasses override canPin() rather than this property.
     */
    open val canPin: Boolean get() = canPin()

    open val shouldShow: Boolean get() = isVisible

    /** Widget cells: whether the width can be changed, whether it has a configuration, whether it sizes itself. */
    open val horizontalResizable: Boolean get() = false

    open val configurable: Boolean get() = false

    open val autoSizeEnabled: Boolean get() = false

    /** The icon once made, null until then. */
    var cachedIcon: Drawable? = null
        private set

    /** The icon made elsewhere for this item (the look settings' preview); shown until the item is bound again. */
    var loadedIcon: Drawable?
        get() = cachedIcon
        set(value) {
            // Setting null drops the icon, so the next read of icon makes it again.
            cachedIcon = value
        }

    /**
     * Clearing the cached icon makes the next read of icon take the new custom icon or create one.
     */
    fun bind(id: Int, title: String, label: String, icon: Drawable?, category: Int, section: ListItem, column: Int, row: Int) {
        this.title = title
        this.label = label
        this.customIcon = icon
        this.category = category
        this.section = section
        this.column = column
        this.row = row
        this.cachedIcon = null
    }

    /**
     * Same as bind.
     */
    fun bindItem(id: Int, title: String, label: String, icon: Drawable?, category: Int, section: ListItem, column: Int, row: Int) =
        bind(id, title, label, icon, category, section, column, row)

    /**
     * Same as bind.
     */
    fun updateLabel(id: Int, title: String, label: String, icon: Drawable?, category: Int, section: ListItem, column: Int, row: Int) =
        bind(id, title, label, icon, category, section, column, row)

    /** The scrollbar section of the item's row. */
    fun listItem(): ListItem = section

    /**
     * Writes row, which is also what tier reads and what is stored as usage.
     */
    fun setTier(tier: Int) {
        row = tier
    }

    /** The icon, made once by [createIcon]. */
    override val icon: Drawable?
        get() {
            // The order is cached icon, then custom icon, then createIcon. A null from createIcon
            // is not kept, so it is tried again on every read.
            val cached = cachedIcon ?: customIcon ?: createIcon()
            cachedIcon = cached
            return cached
        }

    /**
     * True only after icon was read with a result or an icon was set through loadedIcon.
     */
    override val isIconLoaded: Boolean get() = cachedIcon != null

    val cachedIconLoaded: Boolean get() = isIconLoaded

    /** The icon, made off the main thread when it is not made yet. */
    suspend fun loadIconAsync(): Drawable? =
        cachedIcon ?: kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) { icon }

    /** The icon; a copy that can be changed when [mutable]. */
    override fun loadIcon(launcher: AppComponent?, mutable: Boolean): Drawable? {
        // newDrawable().mutate() gives a copy whose changes do not reach the cached icon. A
        // drawable without a constant state is returned as it is.
        val drawable = icon ?: return null
        return if (mutable) drawable.constantState?.newDrawable()?.mutate() ?: drawable else drawable
    }

    @JvmName("infoKey")
    fun getInfo(): EntryKey = key

    fun isPinnable(): Boolean = canPin

    /**
     * The next read of icon takes the custom icon or makes the icon again.
     */
    fun invalidateIcon() {
        cachedIcon = null
    }

    open fun createIcon(): Drawable? = null

    open fun onOpen(launcher: AppComponent, view: View?, listItem: ListItem, viewOptions: Bundle?) {
        // Throws unless a subclass overrides it. The other onOpen overload ends here too.
        throw UnsupportedOperationException()
    }

    open fun onOpen(launcher: AppComponent, view: View, item: ListItemBase, bundle: Bundle?) {
        // The row's scrollbar section is passed as the list item.
        onOpen(launcher, view as View?, item.scrollbarState, bundle)
    }

    open fun onBoundsChanged(launcher: AppComponent, bounds: Rect, bundle: Bundle?) = Unit

    open fun onItemRemoved(launcher: AppComponent) = Unit

    open fun canPin(): Boolean = false

    open fun canDrag(): Boolean = false

    open fun isPersistable(): Boolean = false

    override fun isDeletable(): Boolean = false

    open fun isDragging(): Boolean = false

    fun requirePersistable() {
        // Throws IllegalArgumentException for an item that is not persistable.
        require(isPersistable()) { "item is not persistable: $this" }
    }

    /**
     * Records that the item was opened: a launch session (a row of the Oc table) that the usage ranking
     * (MostUsedApps) reads.
     */
    protected fun open(launcher: AppComponent, item: Any?) {
        // lastOpened is set for every item, but only persistable items write a session row.
        val now = System.currentTimeMillis()
        lastOpened = now
        if (!isPersistable()) return
        val key = key
        app.launch(Dispatchers.IO) {
            try {
                // date is the table's primary key, so INSERT OR REPLACE overwrites a session from
                // the same millisecond instead of failing.
                app.database.openHelper.writableDatabase.execSQL(
                    "INSERT OR REPLACE INTO Oc (date, flags, item_id, item_type) VALUES (?, ?, ?, ?)",
                    arrayOf<Any>(now, 0, key.id, key.type)
                )
            } catch (e: Exception) {
                // Recorded, not thrown; lastOpened keeps the new time either way.
                ErrorReporter.recordException(e)
            }
        }
    }

    /** Asks in the launcher's dialog whether to remove the item; [onConfirm] runs on yes. */
    protected fun openRemoveConfirmationDialog(messageRes: Int, onConfirm: (Any?, Any?) -> Unit) {
        app.dialogManager.show {
            setMessage(messageRes)
            // onConfirm gets the dialog and the button as the button callback passes them.
            addButton(R.string.button_okay) { dialog, button -> onConfirm(dialog, button) }
        }
    }

    /**
     * Compares key and package/user only; title and the other bound fields are ignored.
     */
    fun isSameItem(other: ItemInfo): Boolean = key == other.key && container == other.container

    override fun toString(): String = "ItemInfo(key=$key, container=$container, title='$title')"
}
