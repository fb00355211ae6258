package dralalio.launcher.shortcut

/**
 * A row of the Shortcut table: a pinned or legacy shortcut of one user ([userSerial]). [type] is 0 for a
 * system (ShortcutManager) shortcut, 1 for a legacy install intent, 2 for a Sesame action. Flags: 0x2 has
 * secondary actions, 0x20 pinned, 0x40 the icon was set explicitly, 0x80 the title was customized (the original
 * one is kept in [label]), 0x100 a search shortcut.
 */
class ShortcutInfo2(
    var id: Int,
    var packageName: String,
    var className: String?,
    val userSerial: Long,
    var shortcutId: String,
    var launchIntents: String,
    var categories: String,
    var title: String,
    var description: String,
    var flags: Int = 0,
    var bitmap: ByteArray? = null,
    var iconHash: Int = 0,
    var lastModified: Long = 0L,
    var type: Int = 0,
    var rank: Int = 0,
    var weight: Int = 0,
    var iconData: String? = null,
    var key: String? = null,
    var iconResId: Int = 0
) {
    /** The user's serial as the table stores it. */
    var userId: Long = userSerial

    var position: Int = 0

    var priority: Int = 0

    /** The original title while [title] is a custom one. */
    var label: String? = null

    var version: Int = 0

    override fun toString(): String = "ShortcutInfo2(id=$id, $packageName/$shortcutId, type=$type, flags=$flags)"
}
