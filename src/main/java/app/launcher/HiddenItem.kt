package app.launcher

import android.content.ComponentName

/**
 * A row of the App table: one launcher activity of one user, with its label, icon and state flags
 * (0x8 system app, 0x100/0x200 hidden, 0x80/0x400 unavailable).
 */
class HiddenItem(
    var id: Int = 0,
    var packageName: String,
    var className: String,
    var user: Long,
    var flags: Int = 0,
    var icon: ByteArray = ByteArray(0),
    var iconColor: Int = 0,
    var versionCode: Long = 0L,
    var installDate: Long = 0L,
    var addedToDbDate: Long = 0L,
    var lastUpdatedDate: Long = 0L,
    var label: String = "",
    var normalizedLabel: String = "",
    var categories: Int = 0,
    var storeCat: Int = 0,
    var usage: Int = 0,
    var rank: Int = 0
) {
    /** The activity's class name. */
    val url: String get() = className

    val title: String get() = label

    /** When the app was last found installed (its row last written). */
    val lastSeen: Long get() = lastUpdatedDate

    val updatedAt: Long get() = lastUpdatedDate

    val name: String get() = label

    /** The user part of the row's key (package, class, user). */
    val key: Long get() = user

    /**
     * A new ComponentName is built on every read.
     */
    val componentName: ComponentName get() = ComponentName(packageName, className)

    /**
     * The user is part of the key: the same activity under two users gives two keys.
     */
    val componentKey: AppKey get() = AppKey(packageName, className, user)

    /** Takes the id the row got when it was inserted (AddShortcutsTask: "id was not updated" otherwise). */
    fun setVersion(id: Int) {
        // Only the row id changes; versionCode is left as it is.
        this.id = id
    }

    /** The icon's hash, its main colour (what the dots icon pack draws). */
    fun setIconHash(hash: Int) {
        // The hash is kept in iconColor; no other field holds it.
        this.iconColor = hash
    }

    /**
     * The icon bytes and the label are left out of the text.
     */
    override fun toString(): String = "HiddenItem(id=$id, $packageName/$className, user=$user, flags=$flags)"
}
