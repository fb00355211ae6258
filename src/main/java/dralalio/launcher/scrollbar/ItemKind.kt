package dralalio.launcher.scrollbar

/**
 * The kind of a scrollbar section. Sections sort by this order: selection pages first, then favorites,
 * the letters, and settings at the end.
 */
enum class ItemKind {
    /**
     * The sections sort in declaration order, so adding or moving a constant changes where its
     * sections sort.
     */
    NONE,
    SELECTED,
    SUGGESTIONS,
    FAVORITES,
    LETTER,
    SETTINGS
}
