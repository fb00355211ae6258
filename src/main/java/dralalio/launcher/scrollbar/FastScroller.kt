package dralalio.launcher.scrollbar

/** The list of a screen with its scrollbar sections, built item by item. */
typealias FastScroller = SectionedItemList
