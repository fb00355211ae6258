package app.launcher

/** Told the current time on each tick of the launcher's clock (at least once a minute). */
interface ClockListener {
    /**
     * time is in epoch milliseconds and is the same value for every listener on a tick.
     */
    fun onTimeChanged(time: Long)
}
