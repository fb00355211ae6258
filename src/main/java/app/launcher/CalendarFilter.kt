package app.launcher

import java.util.Collections

/**
 * Filters for what is read from other apps: events left out of the agenda (by their
 * [CalendarEvent.exclusionKey]), the letter that stands for a name, and whether a content
 * authority belongs to an expected package.
 */
object CalendarFilter {

    /**
     * Synchronized so exclude and isExcluded can run on different threads. The set is held in
     * memory only, so exclusions end with the process.
     */
    private val excludedKeys: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Leaves the event with [key] out from now on. */
    fun exclude(key: String) {
        excludedKeys.add(key)
    }

    fun isExcluded(key: String): Boolean = key in excludedKeys

    /** The first letter or digit of [label], upper-cased; null when it has none. */
    fun findNameLetter(label: CharSequence?): String? {
        val text = label ?: return null
        val index = text.indexOfFirst { Character.isLetterOrDigit(it) }
        if (index == -1) return null
        // Reads the whole code point, so a letter made of a surrogate pair is not split; for
        // example "  ábc" gives "Á".
        val codePoint = Character.codePointAt(text, index)
        return String(Character.toChars(codePoint)).uppercase()
    }

    /**
     * Whether [authority] belongs to [expectedPackage]: the package itself or one of its
     * sub-authorities; with [allowDogfood], also the package's dogfood build.
     */
    fun checkUriForExpectedPackage(authority: String, expectedPackage: String, allowDogfood: Boolean): Boolean =
        authority == expectedPackage ||
                authority.startsWith("$expectedPackage.") ||
                (allowDogfood && authority == "$expectedPackage.dogfood")
}
