package dralalio.launcher.text

import dralalio.launcher.core.AppComponent

/**
 * Receives the choice of the font list: exactly one option, handed to a [FontEventHandler].
 *
 * @param selected the option chosen before the list was opened
 */
internal class FontSheetCallback(
    private val manager: FontManager,
    private val component: AppComponent,
    private val selected: StandardFontOption
) : (Collection<FontOption>) -> Unit {

    override fun invoke(options: Collection<FontOption>) {
        // Zero or several options throw IllegalArgumentException, so single() below always finds
        // exactly one.
        require(options.size == 1)
        FontEventHandler(manager, component, selected).invoke(options.single())
    }
}
