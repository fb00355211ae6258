package app.launcher

// A time stamp that is handed to a coroutine and may be updated while it runs.
class MutableDelay {
    /**
     * Read when the coroutine uses it, so the last value set before then is the one stored.
     */
    var timestamp: Long = 0L
}
