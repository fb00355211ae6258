package dralalio.launcher.scrollbar

/** The scrollbar section a list row belongs to. */
typealias ScrollbarEntry = ListItem
