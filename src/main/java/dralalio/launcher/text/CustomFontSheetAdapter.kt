package dralalio.launcher.text

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View

import dralalio.launcher.R
import dralalio.launcher.dialog.ItemListAdapter

import kotlinx.coroutines.CoroutineScope

public class CustomFontSheetAdapter(items: List<ItemListAdapter.SheetItem>, onAction: () -> Unit, private val onSelect: () -> Unit, private val scope: CoroutineScope) : ItemListAdapter<FontOption>(items, onAction, onSelect, scope) {

   protected override fun createViewHolder(view: View, viewType: Int) =
      if (viewType != R.layout.dialog_sheet_tile_radio_button_custom_font) {
         super.createViewHolder(view, viewType)
      } else {
         CustomFontViewHolder(view)
      }

   public class CustomFontItem<ItemId>(title: CharSequence, description: CharSequence, icon: suspend () -> Drawable?, onCheckedChanged: (View, Boolean) -> Unit, sortKey: Int, itemId: ItemId, isChecked: Boolean, stableId: Int, closeOnClick: Boolean, typeface: Typeface, bindCallback: ((View) -> Boolean)?) : ItemListAdapter.CheckableItem<ItemId>(title, description, icon, onCheckedChanged, sortKey, itemId, isChecked, stableId, closeOnClick) {
      public val typeface: Typeface

      public val bindCallback: ((View) -> Boolean)?

      init {
         this.typeface = typeface
         this.bindCallback = bindCallback
      }

      public override fun hasSameContent(other: ItemListAdapter.SheetItem): Boolean {
         if (other is CustomFontSheetAdapter.CustomFontItem<*>) {
            return super.hasSameContent(other) && this.isChecked == other.isChecked
         } else {
            throw IllegalArgumentException("Failed requirement.".toString())
         }
      }

      // Returns a copy with the checked state toggled.
      public override fun copy(): ItemListAdapter.CheckableItem<ItemId> {
         return CustomFontSheetAdapter.CustomFontItem(this.title, this.description, this.icon, this.onCheckedChanged, this.sortKey, this.itemId, !this.isChecked, this.stableId, this.closeOnClick, this.typeface, this.bindCallback)
      }
   }

   public inner class CustomFontViewHolder(view: View) : CheckableViewHolder<CustomFontItem<FontOption>>(view) {

      init {
         this@CustomFontSheetAdapter.registerMatcher(this, itemView) { view: View, item: CustomFontItem<FontOption> ->
            item.bindCallback?.invoke(view) ?: false
         }
      }

      public override fun bind(item: CustomFontSheetAdapter.CustomFontItem<FontOption>) {
         super.bind(item)
         this.textView.setTypeface(item.typeface)
      }
   }
}
