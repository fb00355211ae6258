/*
 * Gives a list label its scrollbar letter section. Sections compare by kind first, then by letter,
 * and equal letters make equal sections with equal ids, so each letter forms one section.
 */
package dralalio.launcher.scrollbar

/** The scrollbar section of a label: its first letter (upper case), '#' for anything that is no letter. */
class AlphabetSection(text: String) : ListItem(ItemKind.LETTER) {

    val letter: String = initialOf(text)

    override val label: CharSequence get() = letter

    override val id: Long get() = letter.hashCode().toLong()

    override fun equals(other: Any?): Boolean = other is AlphabetSection && letter == other.letter

    override fun hashCode(): Int = letter.hashCode()

    override fun compareTo(other: ListItem): Int {
        val kindDiff = super.compareTo(other)
        return if (kindDiff != 0 || other !is AlphabetSection) kindDiff else letter.compareTo(other.letter)
    }

    companion object {
        fun initialOf(text: String): String {
            // Leading blanks are skipped; empty text or a non-letter gives "#": "  émile" gives
            // "É", "42" gives "#".
            val first = text.trimStart().firstOrNull() ?: return "#"
            return if (Character.isLetter(first)) first.uppercaseChar().toString() else "#"
        }
    }
}
