/*
 * Row action for a shortcut at position 0. A click pins the item through the widget manager, then
 * notifies the model manager.
 */
package dralalio.launcher.shortcut

import android.view.View
import app.launcher.AppRow
import app.launcher.BaseViewHolder
import app.launcher.ItemInfo
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem

class ShortcutClickAction(launcher: AppComponent, item: ItemInfo, image: ListItem) : AppRow(launcher, position = 0,
    item, image = image) {
    override fun onClick(itemAdapter: BaseViewHolder, v: View) {
        launcher.widgetManager.pinItem(item)
        launcher.modelManager.onShortcutClicked()
    }
}
