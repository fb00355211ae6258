/*
 * Asks the user to confirm removing a font file, then deletes it. Invoked with a view, it shows an
 * action dialog titled with the font's title and deletes the file on the positive button. It also
 * reports any exception thrown by the deletion and reopens the font picker when the dialog is
 * dismissed.
 */
package dralalio.launcher.text

import android.view.View
import app.launcher.ErrorReporter
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import java.io.File

internal class FontDeleteAction(
    private val file: File,
    private val fontManager: FontManager,
    builder: FontPickerDialog.FontAdapter.FontOptionBuilder,
    private val launcherComponent: AppComponent
) : (View) -> Boolean  {
    override fun invoke(view: View): Boolean {
        launcherComponent.dialogManager.showActionDialog {
            setTexts(fontManager.getFontTitle(file.name))
            setMessage(R.string.font_remove_confirm_message)
            positiveButton(R.string.button_okay) { _, _ ->
                    try {
                        file.delete()
                    } catch (e: Exception) {
                        ErrorReporter.recordException(e)
                    }
            }
            negativeButton()
            onDismiss {_,_ ->
               fontManager.showFontPicker(launcherComponent)
            }

        }
        // Returns true right after showing the dialog, before the user chooses anything.
        return true
    }

}
