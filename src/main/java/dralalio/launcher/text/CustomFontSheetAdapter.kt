/*
 * Extends the sheet list adapter with radio-style font entries that show their header text in the
 * entry's own typeface. Items of the custom font layout type get a CustomFontViewHolder, and every
 * other view type falls back to the base holders. Each CustomFontItem carries an optional typeface
 * and an optional long-press callback. The holder applies the typeface after the base binding and
 * routes long clicks to that callback.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View

import app.launcher.ItemAdapter
import dralalio.launcher.R
import dralalio.launcher.dialog.ItemListAdapter

import kotlinx.coroutines.CoroutineScope

public class CustomFontSheetAdapter(items: List<ItemListAdapter.SheetItem>, onAction: () -> Unit, private val onSelect: () -> Unit, private val scope: CoroutineScope) : ItemListAdapter<FontOption>(items, onAction, onSelect, scope) {

   /**
    * Only the custom font tile layout is served by this adapter's own holder; the cast lets that
    * holder stand in for the base holder type.
    */
   protected override fun createViewHolder(view: View, viewType: Int) =
      if (viewType != R.layout.dialog_sheet_tile_radio_button_custom_font) {
         super.createViewHolder(view, viewType)
      } else {
         CustomFontViewHolder(view) as ItemAdapter.BaseViewHolder<ItemListAdapter.SheetItem>
      }

   public class CustomFontItem<ItemId>(title: CharSequence, description: CharSequence?, icon: (suspend () -> Drawable)?, onCheckedChanged: ((View, Boolean) -> Unit)?, sortKey: Int, itemId: ItemId, isChecked: Boolean, stableId: Int, closeOnClick: Boolean, typeface: Typeface?, bindCallback: ((View) -> Boolean)?) : ItemListAdapter.CheckableItem<ItemId>(title, description, icon, onCheckedChanged, sortKey, itemId, isChecked, stableId, closeOnClick) {
      public val typeface: Typeface?

      public val bindCallback: ((View) -> Boolean)?

      init {
         this.typeface = typeface
         this.bindCallback = bindCallback
      }

      /**
       * Content equality adds the checked flag to the base comparison, so a toggled item counts as
       * changed.
       */
      public override fun areContentsSame(other: ItemListAdapter.SheetItem): Boolean {
         if (other is CustomFontSheetAdapter.CustomFontItem<*>) {
            return super.areContentsSame(other) && this.checked == other.checked
         } else {
            // Comparing against any other kind of sheet item is treated as a failed precondition.
            throw IllegalArgumentException("Failed requirement.".toString())
         }
      }

      // Returns a copy with the checked state toggled.
      public override fun copy(): ItemListAdapter.CheckableItem<ItemId> {
         // The typeface and the long-press callback are carried over unchanged.
         return CustomFontSheetAdapter.CustomFontItem(this.title, this.description, this.icon, this.onCheckedChanged, this.sortKey, this.itemId, !this.checked, this.type, this.closeOnClick, this.typeface, this.bindCallback)
      }
   }

   public inner class CustomFontViewHolder(view: View) : CheckableViewHolder<CustomFontItem<FontOption>>(view) {

      /**
       * A long press yields the item's callback result, or false when the item has no callback.
       */
      init {
         (this as ItemAdapter.BaseViewHolder<ItemListAdapter.SheetItem>).bindLongClickListener(itemView) { view: View, item: CustomFontItem<FontOption> ->
            item.bindCallback?.invoke(view) ?: false
         }
      }

      public override fun bind(item: CustomFontSheetAdapter.CustomFontItem<FontOption>) {
         super.bind(item)
         // Set after the base bind, so the item's typeface replaces any typeface the base binding
         // applied; a null typeface is passed through as is.
         this.headerTextView.setTypeface(item.typeface)
      }
   }
}
