package app.launcher

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.scrollbar.ListItem

/** The package and user an item belongs to; shortcuts pass it under this name. */
typealias LauncherSettings = PackageUser

/** The apps of the home screen are items like any other. */
typealias AppEntry = ItemInfo

/** The id of an item key: the id part. */
val EntryKey.itemId: Int get() = id

/**
 * A launcher item: an app, a shortcut, a widget or an action. It belongs to a package and user ([container]) and
 * is stored under its [key] (id and type). [bind] sets what it shows; subclasses open it and make its icon.
 */
open class ItemInfo(
    val app: CoreComponent,
    val container: PackageUser,
    val key: EntryKey
) {
    val context: Context get() = app.context

    /** The key of the item (its id and type). */
    val info: EntryKey get() = key

    val itemId: Int get() = key.id

    val itemType: Int get() = key.type

    val packageName: String get() = container.packageName

    var title: String = ""
        private set

    /** The label the list sorts and searches by. */
    var label: String = ""
        private set

    var customIcon: Drawable? = null
        private set

    var category: Int = 0
        private set

    var section: ListItem = ListItem.sharedInstance
        private set

    var column: Int = 0
        private set

    var row: Int = 0
        private set

    /** The usage tier of the item (see MostUsedApps). */
    var tier: Int = 0
        private set

    /** When the item was opened last (ms), 0 when never. */
    var lastOpened: Long = 0L
        private set

    val displayName: String get() = title

    val position: Int get() = column

    val timestamp: Long get() = lastOpened

    open val isVisible: Boolean get() = true

    open val canPin: Boolean get() = canPin()

    open val shouldShow: Boolean get() = isVisible

    private var icon: Drawable? = null

    fun bind(id: Int, title: String, label: String, icon: Drawable?, category: Int, section: ListItem, column: Int, row: Int) {
        check(id == key.id || key.type != 0) { "id doesn't match: $id vs ${key.id}" }
        this.title = title
        this.label = label
        this.customIcon = icon
        this.category = category
        this.section = section
        this.column = column
        this.row = row
        this.icon = null
    }

    fun updateLabel(id: Int, title: String, label: String, icon: Drawable?, category: Int, section: ListItem, column: Int, row: Int) =
        bind(id, title, label, icon, category, section, column, row)

    fun setTier(tier: Int) {
        this.tier = tier
    }

    /** The icon, made once by [createIcon]. */
    fun getIcon(): Drawable? {
        val cached = icon ?: customIcon ?: createIcon()
        icon = cached
        return cached
    }

    fun invalidateIcon() {
        icon = null
    }

    open fun createIcon(): Drawable? = null

    open fun onOpen(launcher: AppComponent, view: View?, listItem: ListItem, viewOptions: Bundle?) {
        throw UnsupportedOperationException()
    }

    open fun onOpen(launcher: AppComponent, view: View?, item: ListItemBase, bundle: Bundle?) {
        onOpen(launcher, view, item.scrollbarState, bundle)
    }

    open fun onOpen(launcher: AppComponent, view: View, item: ListItemBase, bundle: Bundle?) {
        onOpen(launcher, view as View?, item, bundle)
    }

    open fun onBoundsChanged(launcher: AppComponent, bounds: Rect, bundle: Bundle?) = Unit

    open fun onItemRemoved(launcher: AppComponent) = Unit

    open fun canPin(): Boolean = false

    open fun canDrag(): Boolean = false

    open fun isPersistable(): Boolean = false

    open fun isDeletable(): Boolean = false

    open fun isDragging(): Boolean = false

    fun requirePersistable() {
        require(isPersistable()) { "item is not persistable: $this" }
    }

    /** Records that the item was opened from the given list position. */
    protected fun open(launcher: AppComponent, item: Any?) {
        lastOpened = System.currentTimeMillis()
    }

    /** Asks whether to remove the item; [onConfirm] runs on yes. */
    protected fun openRemoveConfirmationDialog(messageRes: Int, onConfirm: (DialogInterface, Int) -> Unit) {
        AlertDialog.Builder(context)
            .setMessage(messageRes)
            .setPositiveButton(android.R.string.ok, onConfirm)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun isSameItem(other: ItemInfo): Boolean = key == other.key && container == other.container

    override fun toString(): String = "ItemInfo(key=$key, container=$container, title='$title')"
}
