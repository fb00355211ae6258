package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.edit
import dralalio.launcher.core.CoreComponent
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The clock of the home screen: tells its [ClockListener]s of every minute and when the time, the date or the time zone
 * changed, and keeps the calendar settings read with it (first day of the week, grid column count).
 */
class ClockSettings(private val core: CoreComponent) {

    /**
     * Copy-on-write lets a listener add or remove listeners while it is being notified without
     * breaking the iteration.
     */
    private val listeners = CopyOnWriteArraySet<ClockListener>()
    private var receiver: BroadcastReceiver? = null

    fun addListener(listener: ClockListener) {
        listeners.add(listener)
        // The receiver exists only while there are listeners: it is registered with the first and
        // dropped with the last.
        if (receiver == null) register()
    }

    fun removeListener(listener: ClockListener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) unregister()
    }

    /** The first day of the week of the agenda ([Calendar.SUNDAY] ...), the locale's unless one was chosen. */
    fun firstDayOfWeek(): Int =
        core.preferences.getInt(KEY_FIRST_DAY_OF_WEEK, Calendar.getInstance().firstDayOfWeek)

    /** The clock text of [calendar]'s time, in the system's 12 or 24 hour form. */
    fun formatTime(calendar: Calendar): CharSequence {
        // The hour has no leading zero in either form, for example 9:05 or 21:05.
        val pattern = if (android.text.format.DateFormat.is24HourFormat(core.context)) "H:mm" else "h:mm"
        return android.text.format.DateFormat.format(pattern, calendar)
    }

    /** The date line of the clock for [calendar]: weekday, month and day. */
    fun formatCalendarDate(calendar: Calendar): String =
        android.text.format.DateUtils.formatDateTime(core.context, calendar.timeInMillis,
            android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY or android.text.format.DateUtils.FORMAT_SHOW_DATE
                    or android.text.format.DateUtils.FORMAT_NO_YEAR)

    fun formatCurrentDate(): String = formatCalendarDate(Calendar.getInstance())

    /** The clock text of the time now. */
    val currentText: CharSequence
        get() = formatTime(Calendar.getInstance())

    fun currentText(): CharSequence = currentText

    /** Marks the step [flag] as done and lets the listeners refresh now. */
    fun allowRefresh(flag: Long) {
        val flags = core.preferences.getLong(KEY_REFRESH_FLAGS, 0L)
        // ORs the bit in, so steps already done stay done; for example flags 1 with flag 4 gives
        // 5.
        core.preferences.edit { putLong(KEY_REFRESH_FLAGS, flags or flag) }
        notifyTimeChanged()
    }

    fun setColumnCount(columnCount: Int) {
        core.preferences.edit { putInt(KEY_COLUMN_COUNT, columnCount) }
    }

    /**
     * 0 when no count was saved.
     */
    fun getColumnCount(): Int = core.preferences.getInt(KEY_COLUMN_COUNT, 0)

    /** Tells every listener the current time again. */
    fun reset() = notifyTimeChanged()

    private fun notifyTimeChanged() {
        // One timestamp for all, so every listener sees the same time.
        val now = System.currentTimeMillis()
        listeners.forEach { it.onTimeChanged(now) }
    }

    private fun register() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = notifyTimeChanged()
        }
        val filter = IntentFilter().apply {
            // TIME_TICK comes once a minute, and only to receivers registered in code as here.
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        core.context.registerReceiver(receiver, filter)
        this.receiver = receiver
    }

    private fun unregister() {
        receiver?.let {
            try {
                core.context.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                ErrorReporter.recordException(e)
            }
        }
        receiver = null
    }

    private companion object {
        const val KEY_FIRST_DAY_OF_WEEK = "dralalio.launcher.key.FIRST_DAY_OF_WEEK"
        const val KEY_REFRESH_FLAGS = "dralalio.launcher.key.CLOCK_REFRESH_FLAGS"
        const val KEY_COLUMN_COUNT = "dralalio.launcher.key.COLUMN_COUNT"
    }
}
