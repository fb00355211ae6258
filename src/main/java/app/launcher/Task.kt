/*
 * Holds one task's feed type, id, flags and two timestamps, ordered ascending by last trigger time
 * and then by creation time. equals and hashCode compare all five fields, and feedType is the only
 * one that can change after construction.
 */
package app.launcher

class Task(feedType: Int, uuid: String?, flags: Int, creationTime: Long, lastTriggerTime: Long) :
    Comparable<Task> {
    private var feedType: Int
    private val lastTriggerTime: Long
    private val uuid: String?
    private val flags: Int
    private val creationTime: Long

    init {
        this.feedType = feedType
        this.uuid = uuid
        this.flags = flags
        this.creationTime = creationTime
        this.lastTriggerTime = lastTriggerTime
    }

    /**
     * For example, trigger times 5 and 5 with creation times 1 and 3 give -1, so the older task
     * sorts first. Equal times give 0 even when feed type, uuid or flags differ and equals is
     * false.
     */
    override operator fun compareTo(other: Task): Int {
        // First tier - last used
        var res = lastTriggerTime.compareTo(other.lastTriggerTime)
        if (res == 0) {
            // Second tier - creation time
            res = creationTime.compareTo(other.creationTime)
        }
        return res
    }

    fun getFlags(): Int {
        return flags
    }

    fun getFeedType(): Int {
        return feedType
    }

    fun getLastTriggerTime(): Long {
        return lastTriggerTime
    }

    fun getUuid(): String? {
        return uuid
    }

    fun getCreationTime(): Long {
        return creationTime
    }

    /**
     * Changing the feed type changes what equals and hashCode return for this task.
     */
    fun setFeedType(feedType: Int) {
        this.feedType = feedType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Task) return false
        return feedType == other.feedType && uuid == other.uuid && flags == other.flags && creationTime == other.creationTime && lastTriggerTime == other.lastTriggerTime
    }

    override fun hashCode(): Int {
        var result = feedType
        result = 31 * result + (uuid?.hashCode() ?: 0)
        result = 31 * result + flags
        result = 31 * result + creationTime.hashCode()
        result = 31 * result + lastTriggerTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "ContextualProfileEntity(feedType=$feedType, uuid=$uuid, flags=$flags, creationTime=$creationTime, lastTriggerTime=$lastTriggerTime)"
    }
}
