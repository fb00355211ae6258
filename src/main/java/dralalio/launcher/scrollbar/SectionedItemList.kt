/*
 * Builds a flat item list with a SectionHeaderItem inserted before each run of items that share a
 * section, and records where each section starts. Items must be added in display order, and items
 * whose state is a NoneItem get no header.
 */
package dralalio.launcher.scrollbar

import app.launcher.ListItemBase
import base.SectionHeaderItem
import app.launcher.reportError
import dralalio.launcher.core.AppComponent
import kotlin.math.max

class SectionedItemList(private val factory: AppComponent, private val hsiItems: MutableList<ListItemBase>) {

    val sections: ArrayList<Section> = ArrayList(30)
    private var lastSection: ListItem? = null

    class Section(
            val item: ListItem,
            val index: Int
    ) {
        /**
         * Sections added through addHeader carry index -1.
         */
        val isHeader: Boolean
            get() = index == -1

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            return if (other !is Section) {
                false
            } else {
                // Equality and hash use only the item, so contains in addItem finds a section
                // whatever its index.
                this.item == other.item
            }
        }

        override fun hashCode(): Int = item.hashCode()

        override fun toString(): String = "BAnuyQWOdvc7clsK(PgLp2BSyfQ=$item)"
    }

    // Sections are only shown once the list is long enough.
    val displaySections: List<Section>
        get() = if (this.hsiItems.size < 6 || this.sections.size < 3) {
            emptyList()
        } else {
            this.sections
        }

    constructor(factory: AppComponent, approximateSize: Int)
            : this(factory, ArrayList(approximateSize + max(30, approximateSize)))

    fun addHeader(l: ListItem) {
        this.sections.add(Section(l, -1))
    }

    val items: MutableList<ListItemBase>
        get() = this.hsiItems

    fun addItem(ll: ListItemBase) {
        val l = ll.scrollbarState
        if (this.lastSection == null || this.lastSection != l) {
            if (l !is NoneItem) {
                this.lastSection = l
                // Points at the entry after the header about to be added; with 3 entries, the
                // header goes to 3 and this is 4.
                val s = Section(l, this.hsiItems.size + 1)
                if (this.sections.contains(s)) {
                    reportError(IllegalStateException("Section $l already added. hsi: $ll, " +
                            "lastSection: $lastSection, " +
                            "lastHsi: ${hsiItems.last()} " +
                            "SectionsSize: ${sections.size}, hsiListSize: ${hsiItems.size}"))
                    // A repeated section is reported, and the item itself is not added.
                    return
                }
                this.sections.add(s)
                this.hsiItems.add(SectionHeaderItem(factory, l))
            }
        }
        this.hsiItems.add(ll)
    }

    companion object
}
