package app

/** Text helpers of the search. */
object TextSearchUtils {

    /** A search label as shown: blanks trimmed and collapsed, quotes around the query taken off. */
    fun normalize(text: String): String {
        // Trimming comes before unquoting, so `  "a   b"  ` becomes `a b`. Blanks just inside the
        // quotes stay.
        return text.trim()
            .replace(Regex("\\s+"), " ")
            .removeSurrounding("\"")
            .removeSurrounding("\u201C", "\u201D")
    }
}
