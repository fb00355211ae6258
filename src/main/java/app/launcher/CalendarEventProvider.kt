/*
 * Keeps a cached selection of upcoming calendar events for a glance card and tells the
 * AtAGlanceController when that selection changes. The init block subscribes to preferences, app
 * config and clock ticks, registers for calendar provider changes, then loads events for a window
 * starting now; formatCurrentDate, also reached through destroy, undoes those subscriptions.
 * Loaded events live in calendarEvents, and buildCache turns them into the cached
 * WeatherNotificationInfo for a given time. Clock ticks reload events once cacheExpiry passes, or
 * else only rebuild the cache from the loaded list once the cached entry's timestamp passes.
 */
package app.launcher

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.provider.CalendarContract
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.Calendar

internal class CalendarEventProvider(
	private val callback: AtAGlanceController,
	private val component: AppComponent
) : BroadcastReceiver(),
	ActivityEventHub.ActivityListener,
	ChoiceHub.ShortcutResolver,
	ClockListener,
	SharedPreferences.OnSharedPreferenceChangeListener {
	private val eventLoader = component.calendarManager
	/**
	 * Guards the receiver so it is registered at most once and only unregistered while registered,
	 * since Android throws when unregistering a receiver that is not registered.
	 */
	private var registered = false
	private var cache: WeatherNotificationInfo? = null
	private var calendarEvents: List<CalendarEvent> = listOf()
	/**
	 * Zero counts as already expired, so any clock tick before the first load finishes starts
	 * another load.
	 */
	private var cacheExpiry = 0L

	private fun getCurrentText() {
		if (!registered) {
			// Matches only provider-changed broadcasts on content URIs of the calendar authority,
			// so edits to calendar data reach onReceive and reload the events.
			val filter = IntentFilter(Intent.ACTION_PROVIDER_CHANGED).apply {
				addDataScheme(ContentResolver.SCHEME_CONTENT)
				addDataAuthority(CalendarContract.AUTHORITY, null)
			}
			component.context.registerReceiver(this, filter)
			registered = true
		}
	}

	private fun loadPatterns() {
		if (registered) {
			component.context.unregisterReceiver(this)
			registered = false
		}
	}

	override fun onReceive(context: Context, intent: Intent?) {
		// A null intent is accepted; any other action fails the require with
		// IllegalArgumentException.
		require(
			intent == null
					|| intent.action == Intent.ACTION_PROVIDER_CHANGED
		)
		updateEventCache()
	}

	override fun matches(choice: Choice): Boolean {
		require(choice == Choice.GRANT_CALENDAR_PERMISSION)

		// The prompt applies only when premium is active, the events preference is on (default
		// off) and calendar permission is still missing.
		return (component.purchaseManager.premiumState.isActive()
				&& component.preferences.getBoolean(CALENDAR_EVENTS_ENABLED, false)
				&& !component.permissionManager.hasCalendarPermission())
	}

	override fun resolve(choice: Choice, item: ActionRow.ItemHost): ActionRow {
		require(choice == Choice.GRANT_CALENDAR_PERMISSION)
		return ActionRow(
			item,
			R.string.dialog_permission_required_calendar_appointments,
			labelRes = R.string.button_grant_permission,
			iconRes = R.drawable.ic_event_24dp,
			onClick = { host: ActionRow, _: View ->
				host.scope.launch {
					val state = host.scope.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)
					if (state != PermissionState.GRANTED) {
						eventLoader.refreshCalendarEvents()
					}
				}
			}
		)
	}

	override fun onPermissionResult(
		activity: Activity,
		requestCode: Int,
		permission: String,
		granted: Boolean
	): Boolean {
		if (permission != Manifest.permission.READ_CALENDAR) {
			return false
		}

		component.analytics.resolve(Choice.GRANT_CALENDAR_PERMISSION, this)
		updateEventCache()
		return true
	}

	override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = false

	override fun onTimeChanged(time: Long) {
		val oldCache = cache
		// Expiry is checked first because a full reload also rebuilds the cache, so the cheaper
		// rebuild runs only while loaded events are still fresh.
		if (time > cacheExpiry) {
			updateEventCache()
		} else if (oldCache != null && time > oldCache.timestamp) {
			updateCache(time)
		}
	}

	override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
		// Only the calendar filter key triggers a reload; other keys, including null, are ignored.
		when (key) {
			CALENDAR_ID_FILTER -> updateEventCache()
		}
	}

	// Collects the events shown at currentTime and the next moment at which that selection changes.
	private fun buildCache(events: List<CalendarEvent>, currentTime: Long): WeatherNotificationInfo? {
		if (events.isEmpty()) {
			return null
		}

		val current = ArrayList<CalendarEvent>()
		// Holds a moment, not a length: the earliest span start, span end or event begin at or
		// after currentTime, which is when the shown set next changes; it stays Long.MAX_VALUE if
		// there is none.
		var duration = Long.MAX_VALUE

		// Example: a timed event from 14:00 to 15:00 has a span from 02:00 to 15:00, so at 10:00
		// it is current, and the candidates 15:00 and 14:00 give 14:00 as the next change.
		events.map { EventSpan(it) }.forEach {
			if (it.startMillis <= currentTime && it.endMillis > currentTime) {
				current.add(it.event)
			}
			if (currentTime <= it.startMillis && duration > it.startMillis) {
				duration = it.startMillis
			}
			if (currentTime <= it.endMillis && duration > it.endMillis) {
				duration = it.endMillis
			}
			if (currentTime <= it.event.beginMillis && duration > it.event.beginMillis) {
				duration = it.event.beginMillis
			}
		}

		// Null covers both no events and events whose spans do not include currentTime.
		if (current.isEmpty()) {
			return null
		}
		return WeatherNotificationInfo(component.context, component.controller, current, duration)
	}

	private fun updateCache(currentTime: Long) {
		val current = cache
		val oldCache = buildCache(calendarEvents, currentTime)

		// Listeners are notified only when the rebuilt value differs under its equality, so a
		// cache that stays null causes no notification.
		if (current != oldCache) {
			cache = oldCache
			callback.notifyListeners()
		}
	}

	init {
		component.preferences.registerOnSharedPreferenceChangeListener(this)
		component.appConfig.addListener(this)
		component.controller.addListener(this)
		getCurrentText()
		// The first load runs asynchronously, so onHidden returns null until it finishes.
		updateEventCache()
	}

	fun onHidden(): WeatherNotificationInfo? {
		return cache
	}

	fun formatCurrentDate() {
		component.preferences.unregisterOnSharedPreferenceChangeListener(this)
		component.appConfig.removeListener(this)
		component.controller.removeListener(this)
		component.analytics.resolve(Choice.GRANT_CALENDAR_PERMISSION, this)
		loadPatterns()
	}

	/** Stops listening: the controller drops this card. */
	fun destroy() = formatCurrentDate()

	/** Loads the events again. */
	fun refresh() = updateEventCache()

	fun updateEventCache() {
		// Without calendar permission, the loaded events and the cache keep their previous values.
		if (component.permissionManager.hasCalendarPermission()) {
			component.launch {
				val now = Calendar.getInstance()
				val startTime = now.timeInMillis
				// The load window runs TOMORROW (2) calendar days from the load moment.
				now.add(Calendar.DATE, TOMORROW)
				val endTime = now.timeInMillis
				calendarEvents = withContext(Dispatchers.IO) {
					eventLoader.loadSimpleCalendarEvents(startTime, endTime)
				}
				// Loaded events stay valid for four hours from the load moment unless a flagged
				// event shortens this below.
				cacheExpiry = startTime + REFRESH_RATE_MILLIS
				// Flagged events also force a reload at the start of the next day.
				if (calendarEvents.any { it.dayFlag != 0 }) {
					now.timeInMillis = startTime
					clearTime(now)
					now.add(Calendar.DATE, 1)
					// Keeps the earlier of the two times: a load at 22:00 expires at the start of
					// the next day instead of 02:00, while a load at 09:00 keeps 13:00.
					cacheExpiry = now.timeInMillis.coerceAtMost(cacheExpiry)
				}
				// Rebuilds with the same load moment that started the window, not a fresh clock
				// reading.
				updateCache(startTime)
			}
		} else {
			component.analytics.resolve(Choice.GRANT_CALENDAR_PERMISSION, this)
		}
	}

	// Time range in which an event is shown; display starts some hours before the event begins.
	private inner class EventSpan(
		val event: CalendarEvent
	) {
		val startMillis: Long
		val endMillis: Long

		init {
			if (event.allDay) {
				// All-day events are shown from six hours before they begin and timed events from
				// twelve hours before; both stop at the event's end.
				startMillis = event.beginMillis + ALL_DAY_START_OFFSET_MILLIS
				endMillis = event.endMillis
			} else {
				startMillis = event.beginMillis + TIMED_EVENT_START_OFFSET_MILLIS
				endMillis = event.endMillis
			}
		}
	}

	companion object {
		private const val CALENDAR_EVENTS_ENABLED = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED"
		private const val CALENDAR_ID_FILTER = "dralalio.launcher.key.CALENDAR_ID_FILTER"
		private const val TOMORROW = 2
		private const val REFRESH_RATE_MILLIS = AlarmManager.INTERVAL_HOUR * 4L
		private const val ALL_DAY_START_OFFSET_MILLIS = -AlarmManager.INTERVAL_HOUR * 6L
		private const val TIMED_EVENT_START_OFFSET_MILLIS = -AlarmManager.INTERVAL_HOUR * 12L
	}
}
