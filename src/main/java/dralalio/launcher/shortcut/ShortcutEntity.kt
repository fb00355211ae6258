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
    var userId: Int = 0
    var extraData: ByteArray? = null

    companion object {}
}
