package dralalio.launcher.icon

import app.launcher.EntryKey

/**
 * Records the custom icons users choose (the CustomIcon table, uploaded later by
 * CustomIconUploadWorker when the user allows analytics).
 */
class IconLoggerWrapper(private val dao: AbstractLogger) {

    /**
     * @param iconPackPackage the icon pack the icon comes from ("~none~" for the app's own icon).
     * @param iconResourceName the drawable picked from the pack, null when the pack chose it.
     * @param launcherPackName the icon pack applied to the whole launcher.
     */
    fun addRecord(
        info: EntryKey,
        iconPackPackage: String,
        iconResourceName: String?,
        data: ByteArray?,
        hash: Int,
        launcherPackName: String
    ) {
        // flags is 1, and both suggestion index and version are -1. suggestion_index is part of
        // the key, so every choice for the same item and launcher pack has the same key.
        val record = CustomIcon(info, 1, iconPackPackage, iconResourceName, launcherPackName, -1, -1)
        // With null data the icon stays null. The colour is stored either way.
        data?.let(record::setData)
        record.setHash(hash)
        dao.addEntry(record)
    }

    // The item went back to its default icon: its records are dropped.
    fun logError(info: EntryKey, launcherPackName: String) = dao.logError(info, launcherPackName)
}
