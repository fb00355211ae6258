package app.launcher

/**
 * Shortens texts that must fit a fixed space.
 */
object TextLimiter {

    private const val ELLIPSIS = "\u2026"

    /**
     * Returns [text] unchanged when it has at most [maxLength] characters, otherwise its start cut to
     * [maxLength] characters including a trailing ellipsis.
     */
    fun truncate(text: CharSequence, maxLength: Int): CharSequence {
        require(maxLength > 0) { "maxLength must be positive: $maxLength" }
        if (text.length <= maxLength) {
            return text
        }
        // One place is kept for the ellipsis: "abcdef" with a limit of 4 gives "abc…". Spaces
        // before the cut are trimmed, so the result can be shorter.
        return text.subSequence(0, maxLength - 1).trimEnd().toString() + ELLIPSIS
    }
}
