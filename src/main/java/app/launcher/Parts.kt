package app.launcher

/** The parts a text is joined from (see [CommaJoiner]). */
object Parts {

    class Part(val text: CharSequence) {
        /**
         * Gives the plain text; any spans of a styled text are dropped.
         */
        override fun toString(): String = text.toString()
    }

    /** Joins [parts] with commas. */
    fun join(parts: List<Part>): String = parts.fold("", CommaJoiner)
}
