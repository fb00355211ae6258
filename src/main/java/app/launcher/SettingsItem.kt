package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import app.launcher.AppListAdapter2 as ItemAdapter

class SettingsItem(
    app: AppComponent,
    info: ItemInfo
) : AppRow(app, 26, info) {

  /** The row's item: its delete button shows while it can be removed ([ItemInfo.canDrag]: a user app, a pinned shortcut) and removes it. */
  private val controller: ItemInfo get() = item

  override fun bindClickListener(holder: ItemAdapter.BaseViewHolder, view: View) {
    when (view.id) {
      R.id.button_touch_bounds -> controller.onItemRemoved(launcher)
      else -> super.bindClickListener(holder, view)
    }
  }

  override fun bindHolder(holder: ItemAdapter.BaseViewHolder?) {
    // A null or other holder fails here with IllegalArgumentException, because this row binds only
    // button holders.
    require(holder is ItemAdapter.ButtonViewHolder)
    val isEditing = controller.canDrag()
    // GONE rather than INVISIBLE, so rows that can't be removed keep no room for the icon or the
    // button.
    holder.iconContainer.visibility = if (isEditing) View.VISIBLE else View.GONE
    holder.uninstallButton.visibility = if (isEditing) View.VISIBLE else View.GONE
    super.bindHolder(holder)
  }
}
