/*
 * A placeholder list entry that keeps the item it was built from and, on click, hands it to the
 * primary widget preview screen.
 */
package dralalio.launcher.widget

import android.os.Bundle
import android.view.View
import app.launcher.ItemInfo
import app.launcher.ListItemBase
import app.launcher.PlaceholderItem
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem

class WidgetActionItem(launcher: AppComponent, private val previewSource: ItemInfo) : PlaceholderItem(launcher, 11) {
    override var scrollBar: ListItem = ListItem.getInstance()
        protected set

    /**
     * The clicked view, item and extra bundle are ignored.
     */
    override fun onItemClick(launcher: AppComponent, view: View, item: ListItemBase, extra: Bundle) {
        PrimaryWidgetPreviewScreen.launch(launcher, previewSource)
    }
}
