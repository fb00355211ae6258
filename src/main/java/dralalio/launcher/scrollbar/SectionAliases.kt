package dralalio.launcher.scrollbar

/** The list of rows with its scrollbar sections, under the names the scrollbar's callers use. */
typealias SectionList = SectionedItemList

/**
 * SectionIndex, SectionList and SectionedItemList name one type, so a change to it reaches every
 * name.
 */
typealias SectionIndex = SectionedItemList

/** A scrollbar section: a letter or an icon. */
typealias ScrollSection = ListItem

typealias AlphabeticSection = AlphabetSection

typealias IconScrollSection = IconItem

/** What a section is, for error messages. */
fun ListItem.describe(): String = "${javaClass.simpleName}(kind=$kind, label=$label)"

/** The scrollbar handle's scroll manager is the scrollbar presenter (the graph's scrollBar). */
typealias BaseModule = ScrollbarPresenter
