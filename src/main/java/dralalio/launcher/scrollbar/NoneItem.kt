package dralalio.launcher.scrollbar

/** Placeholder item labelled "NONE"; all instances are equal. */
class NoneItem : ListItem(ItemKind.NONE) {
    override val label: CharSequence = "NONE"
    override val id: Long = 25769803776L
    override fun equals(other: Any?): Boolean = this === other || other is NoneItem
    /**
     * Built from the constant id, so equal instances share one hash.
     */
    override fun hashCode(): Int = id.hashCode()
}
