package dralalio.launcher.scrollbar

/** Builds a list of rows with a header row and a scrollbar section at each new section. */
typealias SectionBuilder = SectionedItemList
