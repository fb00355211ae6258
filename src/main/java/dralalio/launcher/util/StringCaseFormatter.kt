package dralalio.launcher.util

object StringCaseFormatter {
    /**
     * Turns a resource or file name such as "calendar_alt" or "Open-Sans" into words
     * ("calendar alt"), upper-casing the first letter of each word when [capitalize] is set.
     */
    fun spaceWords(name: String, capitalize: Boolean): CharSequence {
        // Empty pieces from repeated or trailing separators are dropped, so "a__b-" gives "a b".
        val words = name.split('_', '-', ' ').filter { it.isNotEmpty() }
        return words.joinToString(" ") { word ->
            if (capitalize) word.replaceFirstChar { it.titlecase() } else word
        }
    }

    /**
     * Same result as spaceWords.
     */
    fun format(name: String, capitalize: Boolean): CharSequence = spaceWords(name, capitalize)
}
