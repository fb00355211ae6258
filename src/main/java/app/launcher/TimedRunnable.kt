/*
 * A Runnable that carries its own delay, zero by default, and scheduler.
 */
package app.launcher

abstract class TimedRunnable(
    @JvmField var delayMillis: Long = 0,
    @JvmField var scheduler: Scheduler = Schedulers.default
) : Runnable
