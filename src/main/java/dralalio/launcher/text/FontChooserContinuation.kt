/*
 * Lists the font directory's files on the IO dispatcher, then hands dialogManager.replaceCurrent a
 * FontAdapter whose builder passes that file list to manager.buildFontSheetFor. The listing
 * finishes before the adapter is created, so the builder works from that one list.
 */
package dralalio.launcher.text

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal class FontChooserContinuation(
    private val manager: FontManager,
    private val component: AppComponent
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A missing directory, a null listing or a SecurityException each become an empty list, so
        // the picker still opens.
        val files: List<File> = withContext(Dispatchers.IO) {
            try {
                if (manager.getFontDirectoryFor().exists()) {
                    manager.getFontDirectoryFor().listFiles()?.toList()
                } else {
                    null
                }
            } catch (e: SecurityException) {
                null
            } ?: emptyList()
        }

        component.dialogManager.replaceCurrent(
            FontPickerDialog.FontAdapter(component) { val target = this
                // The builder's receiver must be a FontOptionBuilder, or require throws
                // IllegalArgumentException.
                require(target is FontPickerDialog.FontAdapter.FontOptionBuilder)

                manager.buildFontSheetFor(target, component, files)
            }
        )
    }
}
