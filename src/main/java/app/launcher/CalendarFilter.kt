package app.launcher

/** Helpers for the Sesame shortcut icons: the letter badge of a label, and the packages a resource Uri may name. */
object CalendarFilter {

    /** The first letter or digit of [label], upper-cased, or null when it has none. */
    fun findNameLetter(label: CharSequence?): String? =
        label?.firstOrNull { Character.isLetterOrDigit(it) }?.uppercaseChar()?.toString()

    /**
     * Whether [authority] names our own package [packageName]: exactly when [exact], else also any package
     * whose name starts with ours (debug and dogfood builds).
     */
    fun checkUriForExpectedPackage(authority: String, packageName: String, exact: Boolean): Boolean =
        if (exact) authority == packageName else authority.startsWith(packageName)
}
