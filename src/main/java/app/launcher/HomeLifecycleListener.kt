package app.launcher

/** Told when the home screen starts (with the time it started) and stops. */
interface HomeLifecycleListener {
    /**
     * The start time is passed, so listeners need not read the clock.
     */
    fun onStart(timestamp: Long)

    fun onStop()
}
