package dralalio.launcher.shortcut

import android.view.View
import app.launcher.AppRow
import app.launcher.ItemAdapter
import app.launcher.ItemInfo
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem

class ShortcutClickAction(launcher: LauncherComponent, item: ItemInfo, image: ListItem) : AppRow(launcher, position = 0,
    item, image = image) {
    override fun onClick(itemAdapter: ItemAdapter.BaseViewHolder, v: View) {
        launcher.preferenceStore3.pinItem(item)
        launcher.modelManager.onShortcutClicked()
    }
}
