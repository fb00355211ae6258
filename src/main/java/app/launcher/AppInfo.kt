package app.launcher

/**
 * What an app item shows, read from its App row: [title] is the label, [subtitle] the normalized label the list
 * sorts by; [column] and [row] hold the icon color and the usage.
 */
class AppInfo(
    val id: Int,
    val packageName: String,
    val className: String,
    val userId: Long,
    val title: String,
    val subtitle: String,
    val flags: Int,
    val category: Int,
    val column: Int,
    val row: Int,
    val lastUpdate: Long
) {
    constructor(item: HiddenItem) : this(
        item.id,
        item.packageName,
        item.className,
        item.user,
        item.label,
        item.normalizedLabel,
        item.flags,
        item.categories,
        item.iconColor,
        item.usage,
        item.lastUpdatedDate
    )

    val key: Int get() = id

    /**
     * Equality covers identity, texts and flags only. Category, icon color (column), usage (row)
     * and lastUpdate are ignored, so a change in usage alone keeps two infos equal.
     */
    override fun equals(other: Any?): Boolean =
        other is AppInfo && id == other.id && packageName == other.packageName && className == other.className &&
            userId == other.userId && title == other.title && subtitle == other.subtitle && flags == other.flags

    /**
     * The id alone; consistent with equals, which requires equal ids.
     */
    override fun hashCode(): Int = id
}
