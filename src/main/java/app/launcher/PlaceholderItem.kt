package app.launcher

import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem

/**
 * An item that is not stored (an action or a placeholder row of a list): of this launcher's package, with the key
 * ([id], 6). A tap on its row runs [onItemClick].
 */
open class PlaceholderItem(
    val launcher: AppComponent,
    id: Int
) : ItemInfo(launcher, PackageUser(launcher.context.packageName, null), EntryKey(id, TYPE_PLACEHOLDER)) {

    /** The scrollbar section of its row. */
    open var scrollbar: ListItem = ListItem.sharedInstance
        protected set

    /**
     * A second name for scrollbar; setting either changes the same value.
     */
    open var scrollBar: ListItem
        get() = scrollbar
        protected set(value) {
            scrollbar = value
        }

    open fun onItemClick(launcher: AppComponent, view: View, item: ListItemBase, extra: Bundle) = Unit

    /**
     * A null bundle becomes an empty one, so onItemClick always gets a Bundle.
     */
    override fun onOpen(launcher: AppComponent, view: View, item: ListItemBase, bundle: Bundle?) =
        onItemClick(launcher, view, item, bundle ?: Bundle())

    companion object {
        // This entry key type sets these rows apart from stored items.
        const val TYPE_PLACEHOLDER = 6
    }
}
