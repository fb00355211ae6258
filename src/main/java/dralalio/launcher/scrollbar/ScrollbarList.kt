package dralalio.launcher.scrollbar

// The list items of a screen together with their scrollbar sections.
typealias ScrollbarList = SectionedItemList
