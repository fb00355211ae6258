package app.launcher

import android.os.Handler
import android.os.Looper

/** Runs a task after a delay. */
fun interface Scheduler {
    fun schedule(task: Runnable, delayMillis: Long)
}

object Schedulers {
    /**
     * Created on first use. Tasks post to the main looper from whatever thread schedules them.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Runs tasks on the main thread. */
    val default: Scheduler = Scheduler { task, delayMillis -> mainHandler.postDelayed(task, delayMillis) }
}
