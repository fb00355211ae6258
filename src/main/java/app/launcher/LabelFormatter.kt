package app.launcher

import java.text.Normalizer
import java.util.Locale
import dralalio.launcher.core.CoreComponent

/**
 * Makes the normalized form of a label that search matches against (the `normalized_label` columns):
 * lower case in the device's locale, accents and other combining marks removed, blanks collapsed.
 */
class LabelFormatter(private val core: CoreComponent) {

    private val locale: Locale
        get() = core.context.resources.configuration.locales[0] ?: Locale.getDefault()

    /** The normalized form of a label to store beside it. */
    fun format(label: CharSequence?): String = normalize(label?.toString() ?: "", true)

    /** The normalized form of [input]; without [keepSpaces] the blanks are taken out too. */
    fun normalize(input: String, keepSpaces: Boolean = true): String {
        // NFD splits an accented letter into its base letter plus a mark, so removing the Mn marks
        // turns "é" into "e".
        val decomposed = Normalizer.normalize(input, Normalizer.Form.NFD)
        val stripped = COMBINING_MARKS.replace(decomposed, "")
        val lower = stripped.lowercase(locale).trim()
        // Trimmed before collapsing. For example, "  Café  Bar " becomes "cafe bar", or "cafebar"
        // without keepSpaces.
        return if (keepSpaces) BLANKS.replace(lower, " ") else BLANKS.replace(lower, "")
    }

    private companion object {
        val COMBINING_MARKS = Regex("\\p{Mn}+")
        val BLANKS = Regex("\\s+")
    }
}
