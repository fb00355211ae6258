/*
 * Base for a named task held by at most one owner queue: subclasses give the next run time, and
 * the owner records the scheduled time.
 */
package app.launcher

abstract class ScheduledTask(val name: String, val persistent: Boolean = true) {
    private var scheduledTime: Long = -1
    private var owner: TaskOwner? = null

    abstract fun getNextRunTime(): Long

    fun getOwner(): TaskOwner? = owner

    fun setOwner(owner: TaskOwner) {
        // Setting the same owner again does nothing; a different owner while one is set throws
        // IllegalStateException.
        if (this.owner === owner) {
            return
        }
        if (this.owner != null) {
            error("task is in multiple queues")
        }
        this.owner = owner
    }

    fun setScheduledTime(scheduledTime: Long) {
        this.scheduledTime = scheduledTime
    }

    fun getScheduledTime(): Long = scheduledTime

    override fun toString(): String = name
}
