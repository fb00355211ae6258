package dralalio.launcher.shortcut

class ShortcutEntity(
    var id: Int = 0,
    val shortLabel: String,
    val longLabel: String,
    val lastModified: Long,
    val packageName: String,
    val intentUri: String,
    val iconUri: String,
    var title: String,
    var label: String? = null,
    var description: String,
    var rank: Int,
    var iconData: ByteArray?,
    var flags: Int = 0,
    var timestamp: Long,
    val revision: Int,
    var position: Int,
    var weight: Int,
    var priority: Int = 0,
    val key: String,
    var shortcutTarget: String? = null,
    val bucket: Int = 0
) {

    /** The shortcut's flags (0x80: its short label is its title). */
    val options: Int get() = rank

    @JvmName("applyTitle")
    fun setTitle(value: CharSequence?) { if (value != null) title = value.toString() }

    @JvmName("applyLabel")
    fun setLabel(value: CharSequence?) { label = value?.toString() }

    @JvmName("applyShortcutTarget")
    fun setShortcutTarget(value: String?) { shortcutTarget = value }

    @JvmName("applyDescription")
    fun setDescription(value: String) { description = value }

    @JvmName("applyPosition")
    fun setPosition(value: Long) { position = value.toInt() }
    var userId: Int = id
    var extraData: ByteArray? = null

    /**
     * A shortcut row as ShortcutMapper (LauncherShortcuts) builds it, under the column meanings the DAO reads:
     * package, activity, user serial, shortcut id, launch intents, categories, label, normalized label, flags,
     * icon and icon color, time stamp, type (0 app shortcut, 1 install intent, 2 Sesame, 3 folder), rank.
     */
    constructor(
        id: Int,
        packageName: String,
        className: String?,
        userSerial: Long,
        shortcutId: String,
        launchIntents: String,
        categories: String,
        title: String,
        description: String,
        flags: Int,
        bitmap: ByteArray?,
        iconHash: Int = 0,
        lastModified: Long,
        type: Int,
        rank: Int,
        weight: Int,
        iconData: String?,
        key: String? = null,
        iconResId: Int = 0
    ) : this(
        id, packageName, className ?: "", userSerial, shortcutId, launchIntents, categories, title,
        null, description, flags, null, iconHash, lastModified, type, iconResId, weight, 0, iconData ?: "", key, rank
    ) {
        this.bitmap = bitmap
        this.userId = id
    }

    /** The icon as stored (PNG bytes). */
    var bitmap: ByteArray? = null

    /** The color of the icon. */
    var iconHash: Int
        get() = flags
        set(value) {
            flags = value
        }

    var version: Int = 0

    val userSerial: Long
        get() = lastModified

    val shortcutId: String
        get() = packageName

    /** 0 app shortcut, 1 installed by intent, 2 Sesame shortcut, 3 folder. */
    val type: Int
        get() = revision

    val actionType: Int
        get() = revision

    val iconResId: Int
        get() = position

    val launchIntents: String
        get() = intentUri

    val categories: String
        get() = iconUri

    val originalLabel: String?
        get() = label

    val usage: Int
        get() = priority

    companion object {}
}
