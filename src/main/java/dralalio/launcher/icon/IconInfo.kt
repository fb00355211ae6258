package dralalio.launcher.icon

/**
 * One drawable of an icon pack: its resource id in the pack's resources, which also
 * serves as its position in the custom icon list.
 */
class IconInfo(val source: IconPackData, val resourceId: Int) {

    /**
     * The resource id, not an index into the list.
     */
    val position: Int
        get() = resourceId

    // Entry name of the drawable, e.g. "calendar_alt"; used for searching and as the label.
    val resourceName: String by lazy {
        // An id the pack's resources do not know yields an empty name.
        try {
            source.resources.getResourceEntryName(resourceId)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Equal when the pack's package name and the resource id match. Two loaded instances of one
     * pack therefore give equal icons.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is IconInfo && source.packageName == other.source.packageName && resourceId == other.resourceId

    override fun hashCode(): Int = 31 * source.packageName.hashCode() + resourceId
}
