package app.launcher

/** What a list item stands for, as far as the lists treat it differently. */
enum class ItemType {
    /**
     * Rows that no list treats specially.
     */
    DEFAULT,
    /**
     * Rows that lists treating notifications apart single out.
     */
    NOTIFICATION
}
