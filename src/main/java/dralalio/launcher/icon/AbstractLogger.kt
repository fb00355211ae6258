/*
 * Concrete helpers here route work to the abstract hooks. logError passes an entry's id and type
 * to deleteEntries as kind and group. addRecord builds a populated CustomIcon and hands it to
 * addEntry.
 */
package dralalio.launcher.icon

import app.launcher.EntryKey

abstract class AbstractLogger {

    fun logError(info: EntryKey, message: String) {
        deleteEntries(info.id, info.type, message)
    }

    abstract fun addEntry(data: CustomIcon)

    abstract fun createEntry(kind: Int, group: Int, message: String): CustomIcon.IconData?

    abstract fun deleteEntries(kind: Int, group: Int, message: String)

    fun addRecord(info: EntryKey, source: String, packageName: String, data: ByteArray, id: Int, message: String) {
        val record = CustomIcon(info, 1, source, packageName, message, -1, -1)
        record.setData(data)
        // Data and hash are set before addEntry, so the subclass always receives a filled record.
        record.setHash(id)
        addEntry(record)
    }

    abstract fun getEntries(): List<CustomIcon.IconKey>

    abstract fun notifyStatus(progress: Int, message: String)
}
