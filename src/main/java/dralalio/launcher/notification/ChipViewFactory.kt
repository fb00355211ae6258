/*
 * Supplies chips on demand as a no-argument function that returns a View, styling each new chip
 * with a typeface taken from the launcher editor's font set.
 */
package dralalio.launcher.notification

import android.content.Context
import android.view.View
import dralalio.launcher.core.AppComponent
import com.google.android.material.chip.Chip

/**
 * Creates a chip that uses the launcher's font set.
 */
internal class ChipViewFactory(private val context: Context, private val launcher: AppComponent) :
    () -> View {
    /**
     * Every call builds a new Chip, and no instance is cached or reused.
     */
    override fun invoke(): View {
        val chip: Chip = Chip(context)
        chip.typeface = launcher.editor.fontSet.pickTypeface(true, true)
        return chip
    }
}
