/*
 * Shows a sheet dialog of font tiles and reports the user's choice. FontAdapter holds the
 * configuration and tiles, creates this dialog, and supplies FontOptionBuilder to add tiles with a
 * typeface and an optional click handler. When the sheet closes, the checked ids go to the
 * onSelected callback unless the ignore flag is still set.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.BaseDialogPresenter as Presenter
import dralalio.launcher.dialog.BaseModule
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.ItemDialogConfig
import dralalio.launcher.dialog.SheetDialog

class FontPickerDialog constructor(
    dialogHost: DialogHost,
    model: FontAdapter
) : SheetDialog<FontPickerDialog.FontAdapter>(dialogHost, model, contentText = R.string.pref_font, model.dialogStyle) {
    /**
     * Starts from the model's auto-dismiss setting. The adapter's first callback clears it, and
     * onClose reports the checked ids only while it is cleared.
     */
    private var ignoreChanges: Boolean = model.isAutoDismiss()

    /**
     * The first callback marks a change and closes the sheet only when the model asks to dismiss
     * on select. The second callback always closes it.
     */
    private val adapter = CustomFontSheetAdapter(
        model.tiles, { ignoreChanges = false; if (model.dismissOnSelect) dismiss() },
        { dismiss()  }, itemStyle
    )

    init {
        recyclerView.setAdapter(adapter)
    }

    override fun onClose() {
        super.onClose()
        if(!ignoreChanges) {
            config.onSelected?.invoke(adapter.getCheckedIds())
        }
    }

    class FontAdapter constructor(
        environment: AppComponent,
        populator: ItemDialogConfig<FontOption>.Builder.() -> Unit
    ) : ItemDialogConfig<FontOption>(environment, populator) {
        override fun createModel(dialogHost: DialogHost): Presenter<BaseModule> =
            FontPickerDialog(dialogHost, this)
        override fun createBuilder(): Builder = FontOptionBuilder()

        inner class FontOptionBuilder : Builder() {
            fun addTile(
                option: FontOption,
                icon: Int = 0,
                sequence: CharSequence? = if (icon == 0) null else context.getText(icon),
                subtextRes: Int = 0,
                subtext: CharSequence? = if (subtextRes == 0) null else context.getText(subtextRes),
                selected: Boolean = false,
                font: Typeface?,
                onSelect: ((View) -> Boolean)? = null
            ) {
                // The current item count is passed in, so the first tile gets 0 and the next 1. A
                // zero icon or subtext resource leaves that text null, and a null title becomes an
                // empty string.
                val item = CustomFontSheetAdapter.CustomFontItem(
                    sequence ?: "",
                    subtext,
                    null,
                    null,
                    items.size,
                    option,
                    selected,
                    R.layout.dialog_sheet_tile_radio_button_custom_font,
                    true,
                    font,
                    onSelect
                )
                items.add(item)
            }

        }
    }


}
