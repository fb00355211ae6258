package dralalio.launcher.purchase

/**
 * A span of time in epoch milliseconds, [start] inclusive and [end] exclusive.
 */
data class TimeWindow(val start: Long, val end: Long) {

    /**
     * An empty window (end <= start) contains no time.
     */
    operator fun contains(time: Long): Boolean {
        return time >= start && time < end
    }

    /**
     * Whole days left until [end] as of [now], rounded up; 0 once the window is over.
     */
    fun daysLeft(now: Long): Int {
        if (now >= end) {
            return 0
        }
        // For example, 25 hours left rounds up to 2 days, and exactly 24 hours gives 1.
        return ((end - now + ONE_DAY - 1) / ONE_DAY).toInt()
    }

    val endTime: Long
        get() = end

    companion object {
        private const val ONE_DAY = 1000L * 60 * 60 * 24
    }
}
