/*
 * Reads calendars and event instances from the Android calendar provider and drives the launcher's
 * calendar dialogs: agenda, locked preview, onboarding and calendar filter selection. Each query
 * builds a content URI, runs it through queryCursor and hands the open cursor to a reader that
 * fills a caller-owned list. A comma-separated list of excluded calendar ids kept in preferences
 * is added to every event query as a NOT IN clause, and the filter dialog rewrites that list.
 * agendaWeather keeps the weather provider from the last showCalendarAgenda call so
 * onPermissionGranted can reopen the agenda with it.
 */
package app.launcher

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Instances
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.dialog.SelectionDialog
import app.launcher.CalendarAdapter.EventItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Locale

class CalendarManager(private val launcher: FullCoreComponent)  {

	private val context: Context = launcher.context

	fun createViewTimeIntent(time: Long = Calendar.getInstance().timeInMillis): Intent {
		val builder = CalendarContract.CONTENT_URI.buildUpon()
		builder.appendPath("time")
		ContentUris.appendId(builder, time)
		return Intent(Intent.ACTION_VIEW).setData(builder.build())
	}

	fun showCalendarFilterSelection() {
		// Runs in the launcher's coroutine scope because requestPermission suspends until the user
		// answers.
		launcher.launch {
			when (launcher.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
				PermissionState.GRANTED -> {
					// The provider query runs on the IO dispatcher; the dialog is shown back on
					// the launching context.
					val sources = withContext(Dispatchers.IO) { queryCalendars() }
					showCalendarFilterDialog(sources)
				}
				// A permanent denial falls back to a permission request with an explanation; a
				// one-time denial does nothing, so the user can tap again.
				PermissionState.DENIED_FOREVER -> requestCalendarPermission()
				PermissionState.DENIED_ONCE -> Unit
			}
		}
	}

	/**
	 * Queries no events itself: it shows the agenda preview dialog with the stream preference and
	 * the pro state read at the time of the call.
	 */
	fun refreshCalendarEvents() {
		val streamSelected = launcher.preferences
			.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
		val isUnlocked = launcher.purchaseManager.state.isPro()
		launcher.dialogManager.show(statusBarHidden = false, model = AgendaPreviewDialog(
			calendarManager = this,
			isUnlocked = isUnlocked,
			streamSelected = streamSelected
		))

	}

	fun showCalendarAgenda(weatherProvider: WeatherProvider?) {
		// Stored before any branch, so the provider is kept even when onboarding is shown instead
		// of the agenda.
		agendaWeather = weatherProvider
		val hasCalendarAccess = launcher.permissionManager.hasCalendarPermission()
		val isUnlocked = launcher.billingFlow.isUnlocked(2L)

		// The agenda opens only when unlocked and at least one of calendar access or a weather
		// provider exists; for example, unlocked with weather but no permission opens it with
		// hasCalendarAccess false. Every other case shows onboarding.
		when {
			(hasCalendarAccess || weatherProvider != null) && isUnlocked -> {
				AgendaDialogModel(launcher, this, weatherProvider, hasCalendarAccess) {
					launcher.dialogManager.replaceCurrent(it)
				}
			}
			else -> showCalendarOnboardingDialog()
		}
	}

	/**
	 * Preview events to display the calendar dialog in the least interactive state and to give a
	 * glimpse of how the calendar dialog looks like.
	 */
	private fun buildPreviewEvents(): List<EventData> {
		// An empty list makes both preview dialogs hide or skip their sample rows.
		if (FeatureFlags.isPreviewDisabled()) return emptyList()

		val context = launcher.context
		val calendar = Calendar.getInstance()
		val today = julianDay(calendar)
		val todayTime = calendar.timeInMillis
		val firstDayOfWeek = launcher.controller.firstDayOfWeek()
		// Movie night runs from 22:30 to 24:00 today; setting HOUR_OF_DAY to 24 makes the lenient
		// calendar roll over to midnight of the next day.
		calendar.set(Calendar.HOUR_OF_DAY, 22)
		calendar.set(Calendar.MINUTE, 30)
		val todayStart = calendar.timeInMillis
		calendar.set(Calendar.HOUR_OF_DAY, 24)
		calendar.set(Calendar.MINUTE, 0)
		val todayEnd = calendar.timeInMillis
		// Counted from that midnight, so the trip falls three days after today; the pick-up below
		// falls eight days after today, 10:00 to 10:15. If today is the 10th: birthday on the
		// 10th, trip on the 13th, pick-up on the 18th.
		calendar.add(Calendar.DAY_OF_YEAR, 2)
		val otherDay = julianDay(calendar)
		val startTime = calendar.timeInMillis
		calendar.add(Calendar.DAY_OF_YEAR, 5)
		val endDay = julianDay(calendar)
		calendar.set(Calendar.HOUR_OF_DAY, 10)
		calendar.set(Calendar.MINUTE, 0)
		val endTime = calendar.timeInMillis
		calendar.set(Calendar.HOUR_OF_DAY, 10)
		calendar.set(Calendar.MINUTE, 15)
		val pickUpTime = calendar.timeInMillis

		val lightBlue = ContextColors.getColor(context, R.color.niagara_light_blue)
		val midBlue = ContextColors.getColor(context, R.color.niagara_mid_blue)
		val birthday = context.getString(R.string.calendar_preview_event_birthday)
		val movieNight = context.getString(R.string.calendar_preview_event_movie_night)
		val tripStart = context.getString(R.string.calendar_preview_event_niagara_trip)
		val tripLocation = context.getString(R.string.calendar_preview_event_niagara_trip_location)
		val pickUp = context.getString(R.string.calendar_preview_event_niagara_trip_pick_up)
		// Both preview dialogs bind only the first two entries.
		return listOf(
			EventData(0, birthday, todayTime, todayTime, today, today, true, "", lightBlue, firstDayOfWeek),
			EventData(1, movieNight, todayStart, todayEnd, today, today, false, "", midBlue, firstDayOfWeek),
			EventData(2, tripStart, startTime, startTime, otherDay, otherDay, true, tripLocation, midBlue, firstDayOfWeek),
			EventData(3, pickUp, endTime, pickUpTime, endDay, endDay, false, "", midBlue, firstDayOfWeek)
		)
	}

	suspend fun loadSimpleCalendarEvents(start: Long, end: Long): List<CalendarEvent> {
		// Only consider events which are not marked as declined.
		val where = appendCalendarFilter("selfAttendeeStatus != " + Attendees.ATTENDEE_STATUS_DECLINED)
		return querySimpleCalendarEvents(start, end, where)
	}

	/**
	 * Example: deltaDays 1 at 15:00 covers 15:00 until one millisecond before tomorrow's midnight;
	 * deltaDays must be at least 1, or the end falls before the start.
	 */
	fun getEventsForDay(deltaDays: Int): List<EventData> {
		// From now until just before the start of the day deltaDays ahead.
		val calendar = Calendar.getInstance()
		val beginTime = calendar.timeInMillis
		calendar.add(Calendar.DATE, deltaDays)
		calendar.clearTime()
		val endTime = calendar.timeInMillis - 1

		// Only consider events which are not marked as declined.
		val where = appendCalendarFilter("selfAttendeeStatus != " + Attendees.ATTENDEE_STATUS_DECLINED)
		return queryEvents(beginTime, endTime, where)
	}

	private suspend fun querySimpleCalendarEvents(begin: Long,
						     end: Long, where: String?): List<CalendarEvent> {
		// Preview mode returns sample events; the slow-loading flag adds a five second delay
		// first.
		if (FeatureFlags.isPreviewMode()) {
			if (FeatureFlags.isSlowLoading()) delay(5000)
			return buildPreviewEvents()
		}

		val events = mutableListOf<CalendarEvent>()
		val firstDayOfWeek = launcher.controller.firstDayOfWeek()
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = begin
		val todayJulianDay = julianDay(calendar)
		// Rows starting today sort first, then rows ending today, then by start day, with timed
		// events before all-day ones (allDay 0 first), then by begin and event id. Locale.ROOT
		// keeps the digits plain.
		val sortOrder = String.format(Locale.ROOT,
			"startDay = %d DESC, endDay = %d DESC, startDay ASC, allDay ASC, begin ASC, "
					+ " event_id ASC", todayJulianDay, todayJulianDay)
		// SimpleEventReader keeps only the first row per start day, so this order decides which
		// event stands for each day.
		queryInstances(begin, end, PROJ_EVENTS, where, sortOrder,
			SimpleEventReader(firstDayOfWeek, events))
		return events
	}

	/**
	 * Unlike the simple query, this keeps every instance, ordered by begin time then event id.
	 */
	private fun queryEvents(begin:Long,	end: Long, where: String?):	List<EventData> {
		if (FeatureFlags.isPreviewMode()) return buildPreviewEvents()

		val events = mutableListOf<EventData>()
		val firstDayOfWeek = launcher.controller.firstDayOfWeek()
		queryInstances(begin, end, PROJ_EVENT_DETAILS, where,
			SORT_EVENTS_BY, EventReader(firstDayOfWeek, events))
		return events
	}

	private fun queryInstances(begin: Long, end: Long, projection: Array<String>,
				   where: String?, sortOrder: String?, callback: (Cursor) -> Unit) {
		// The Instances URI takes the begin and end millis as two path segments, in that order.
		val uri = buildInstancesUri(CalendarContract.Instances.CONTENT_URI, begin, end)
		queryCursor(uri, projection, where, sortOrder, callback)
	}

	private fun queryCalendars(): List<EventSource> {
		val sources = mutableListOf<EventSource>()
		val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon().build()
		// Only columns 0, 1 and 3 (id, display name, account name) are read; the color column is
		// fetched but unused.
		queryCursor(uri, PROJ_CALENDARS, null, SORT_CALENDARS_BY) {
			while (it.moveToNext()) {
				sources.add(EventSource(it.getLong(0), it.getString(1), it.getString(3)))
			}
		}
		return sources
	}

	/**
	 * Without calendar permission the query throws SecurityException; it is swallowed, the
	 * callback never runs and the caller's list stays empty. A null cursor has the same effect.
	 * use closes the cursor once the callback returns.
	 */
	@SuppressLint("Recycle")
	private fun queryCursor(uri: Uri, projection: Array<String>, where: String?,
				sortOrder: String?, callback: (Cursor) -> Unit) {
		var cursor: Cursor? = null
		try {
			cursor = context.contentResolver
				.query(uri, projection, where, null, sortOrder)
		} catch (_: SecurityException) {
		}
		cursor?.use(callback)
	}

	private fun buildInstancesUri(uri: Uri, begin: Long, end: Long): Uri {
		val builder = uri.buildUpon()
		ContentUris.appendId(builder, begin)
		ContentUris.appendId(builder, end)
		return builder.build()
	}

	/**
	 * Example: "12,7" gives [12, 7]; a single bad part such as "12,x" drops the whole list, and an
	 * empty or missing value means no calendar is excluded.
	 */
	private fun getCalendarIdFilter(): List<Long> {
		val value = launcher.preferences.getString("dralalio.launcher.key.CALENDAR_ID_FILTER", "")
		if (value == null || value.isEmpty()) return emptyList()
		return try {
			value.split(",").map { it.toLong() }
		} catch (e: NumberFormatException) {
			emptyList()
		}
	}

	/**
	 * Example with where "X" and filter [12, 7]: "X AND calendar_id NOT IN (12,7)"; a null or
	 * empty where yields only the NOT IN clause, and an empty filter returns where unchanged.
	 */
	private fun appendCalendarFilter(where: String?): String? {
		val filter = getCalendarIdFilter()
		if (filter.isEmpty()) return where

		val builder = StringBuilder()
		if (where != null && where.isNotEmpty()) {
			builder.append(where).append(" AND ")
		}
		builder.append(Instances.CALENDAR_ID).append(" NOT IN (")
		filter.forEachIndexed { index, id ->
			if (index != 0) builder.append(",")
			builder.append(id)
		}
		builder.append(")")
		return builder.toString()
	}

	fun requestCalendarPermission() {
		launcher.permissionManager.registerPermissionRequest(
			launcher,
			Manifest.permission.READ_CALENDAR,
			R.string.dialog_permission_required_calendar_appointments
		)
	}

	/**
	 * The dialog shows two sample events and asks for calendar permission before unlocking the
	 * agenda.
	 */
	private fun showCalendarOnboardingDialog() {
		launcher.dialogManager.show(statusBarHidden = false) {
			setTitle(R.string.calendar_dialog_title)
			setSubtitle(R.string.pref_calendar_agenda_launch_tip_short)
			setContent(R.layout.calendar_dialog_content_agenda_preview) { dialog, contentView ->
				val events = buildPreviewEvents()
				val event1 = contentView.findViewById<View>(R.id.event_1)
				val event2 = contentView.findViewById<View>(R.id.event_2)
				// Fewer than two sample events, which happens when the preview flag empties the
				// list, hides both rows.
				if (events.size < 2) {
					event1.visibility = View.GONE
					event2.visibility = View.GONE
					return@setContent
				}
				EventHolder(event1).bind(EventItem(launcher, events[0]))
				EventHolder(event2).bind(EventItem(launcher, events[1]))
				// Rows start transparent so animatePreview, running in the dialog's coroutine
				// scope, can bring them in.
				event1.alpha = 0f
				event2.alpha = 0f
				dialog.coroutineScope.launch { animatePreview(event1, event2) }
			}
			setPositiveButton(R.string.button_okay) { dialog, _ ->
				dialog.coroutineScope.launch {
					when (dialog.launcher.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
						PermissionState.GRANTED -> {
							dialog.launcher.billingFlow.launchFeature(2L)
							dialog.launcher.analytics.logOnboardingAccepted()
							dialog.dismiss()
						}
						PermissionState.DENIED_FOREVER -> {
							requestCalendarPermission()
							dialog.dismiss()
						}
						// A one-time denial leaves the dialog open, since auto-dismiss is off.
						PermissionState.DENIED_ONCE -> Unit
					}
				}
			}
			setCancelButton { dialog, _ ->
				dialog.launcher.analytics.logOnboardingDeclined()
				dialog.dismiss()
			}
			// With auto-dismiss off, each button must dismiss the dialog itself, as the handlers
			// above do.
			setAutoDismiss(false)
		}
	}

	private fun showCalendarFilterDialog(calendars: List<EventSource>) {
		if (calendars.isEmpty()) {
			launcher.dialogManager.show(model = NoCalendarsDialog)
			return
		}

		val allIds = mutableListOf<Long>()
		for (calendar in calendars) {
			allIds.add(calendar.id)
		}
		val blockedIds = allIds + getCalendarIdFilter()
		// The selection dialog gets every calendar plus the currently excluded ids.
		val dialog = SelectionDialog(launcher, CalendarFilterDialog(launcher, this, calendars, getCalendarIdFilter()))
		launcher.dialogManager.replaceCurrent(dialog)
	}

	/**
	 * Example: [1, 3] is stored as "1,3"; an empty list stores "", which getCalendarIdFilter reads
	 * as no exclusions. apply writes asynchronously.
	 */
	private fun saveCalendarIdFilter(selectedIds: List<Long>) {
		val values = selectedIds.joinToString(",")
		launcher.preferences.edit()
			.putString("dralalio.launcher.key.CALENDAR_ID_FILTER", values)
			.apply()
	}

	/** Asks the calendar accounts to sync, so that events made in the calendar app show up. */
	fun sync() {
		val extras = android.os.Bundle().apply {
			putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true)
			putBoolean(android.content.ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
		}
		// A null account asks every account for the calendar authority to sync; the extras mark it
		// manual and expedited.
		android.content.ContentResolver.requestSync(null, CalendarContract.AUTHORITY, extras)
	}

	/** The calendar may now be read: the agenda opens again, with the events. */
	fun onPermissionGranted() {
		showCalendarAgenda(agendaWeather)
	}

	/** The weather of the agenda last opened. */
	private var agendaWeather: WeatherProvider? = null

	data class EventSource(val id: Long, val name: String?,
			       val accountName: String?)

	companion object {

		/**
		 * Readers fetch columns by position, so the order of each projection must match the
		 * indices they use.
		 */
		private val PROJ_CALENDARS = arrayOf(
			CalendarContract.Calendars._ID,
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			CalendarContract.Calendars.CALENDAR_COLOR,
			CalendarContract.Calendars.ACCOUNT_NAME
		)

		private val PROJ_EVENTS = arrayOf(
			Instances.EVENT_ID,
			Instances.TITLE,
			Instances.BEGIN,
			Instances.END,
			Instances.START_DAY,
			Instances.END_DAY,
			Instances.ALL_DAY
		)

		/**
		 * EventReader reads index 8 for location and 9 for display color; index 7, the calendar
		 * id, is not read.
		 */
		private val PROJ_EVENT_DETAILS = arrayOf(
			Instances.EVENT_ID,
			Instances.TITLE,
			Instances.BEGIN,
			Instances.END,
			Instances.START_DAY,
			Instances.END_DAY,
			Instances.ALL_DAY,
			Instances.CALENDAR_ID,
			Instances.EVENT_LOCATION,
			Instances.DISPLAY_COLOR
		)

		private const val SORT_CALENDARS_BY = (Calendars.ACCOUNT_NAME + " ASC, "
				+ Calendars.CALENDAR_DISPLAY_NAME + " ASC, " + Calendars._ID + " ASC")

		private const val SORT_EVENTS_BY = (Instances.BEGIN + " ASC, "
				+ Instances.EVENT_ID + " ASC")
	}

	@SuppressLint("MissingPermission")
	class SimpleEventReader(
		private val firstDayOfWeek: Int,
		private val calendarEvents: MutableList<CalendarEvent>
	) : Function1<Cursor, Unit> {

		/**
		 * The days set keeps one event per start day: a second event on the same start day is
		 * skipped, so only the first row in sort order survives. A null title becomes an empty
		 * string.
		 */
		override fun invoke(cursor: Cursor) {
			val days = HashSet<Int>()
			while (cursor.moveToNext()) {
				val eventId = cursor.getLong(0)
				val startDay = cursor.getInt(4)
				val endDay = cursor.getInt(5)
				if (!days.add(startDay)) continue
				calendarEvents.add(SimpleCalendarEvent(
					eventId,
					cursor.getLong(2),
					cursor.getLong(3),
					startDay,
					endDay,
					cursor.getInt(6) != 0,
					firstDayOfWeek,
					cursor.getString(1) ?: "")
				)
			}
		}
	}

	@SuppressLint("MissingPermission")
	class EventReader(
		private val firstDayOfWeek: Int,
		private val events: MutableList<EventData>
	) : Function1<Cursor, Unit> {

		override fun invoke(cursor: Cursor) {
			while (cursor.moveToNext()) {
				events.add(EventData(
					cursor.getLong(0),
					cursor.getString(1),
					cursor.getLong(2),
					cursor.getLong(3),
					cursor.getInt(4),
					cursor.getInt(5),
					cursor.getInt(6) != 0,
					cursor.getString(8),
					cursor.getInt(9),
					firstDayOfWeek
				))
			}
		}
	}

	class SelectionCallback(
		private val calendarManager: CalendarManager,
		private val calendars: List<EventSource>,
		private val blockedIds: List<Long>,
		private val selectedIds: List<Long>
	) : Function2<ActionDialog, Int, Unit> {

		/**
		 * A selection change enables OK whenever any calendar exists, whatever is ticked. On OK,
		 * blocked [1, 2, 3] minus selected [2] stores [1, 3] as excluded, then the preview dialog
		 * is shown again.
		 */
		override fun invoke(dialog: ActionDialog, type: Int) {
			if (CALLBACK_SELECTION_CHANGED == type) {
				dialog.setPositiveButtonEnabled(calendars.isNotEmpty())
			} else if (CALLBACK_OK == type) {
				calendarManager.saveCalendarIdFilter(blockedIds - selectedIds)
				calendarManager.refreshCalendarEvents()
			}
		}
	}

	object NoCalendarsDialog : Function1<ActionDialog.Builder, Unit> {

		override fun invoke(builder: ActionDialog.Builder) {
			builder.setTitle(R.string.dialog_title_no_calendars_found,
				24f, true)
			builder.setMessage(R.string.dialog_message_no_calendars_found)
			builder.setPositiveButton(R.string.button_okay, DialogHandler)
		}
	}

	class AgendaPreviewDialog(
		private val calendarManager: CalendarManager,
		private val isUnlocked: Boolean,
		val streamSelected: Boolean
	) : Function1<ActionDialog.Builder, Unit> {

		/**
		 * Three states: locked shows weather plus animated sample events; unlocked with the stream
		 * preference shows the agenda stream; unlocked without it shows the empty stream
		 * container.
		 */
		override fun invoke(builder: ActionDialog.Builder) {
			builder.setTitle(R.string.calendar_dialog_title)
			builder.setSubtitle(R.string.calendar_dialog_subtitle)
			builder.setContent(R.layout.calendar_dialog_content_agenda_preview) { dialog, contentView ->
				dialog.launcher.weather.bind(contentView, lifecycleScope = dialog.coroutineScope)
				// Indexes 0 and 1 are read directly, so this branch needs at least two preview
				// events.
				if (!isUnlocked) {
					contentView.findViewById<View>(R.id.empty_stream_container).visibility = View.VISIBLE
					val events = calendarManager.buildPreviewEvents()
					val event1 = contentView.findViewById<View>(R.id.event_1)
					val event2 = contentView.findViewById<View>(R.id.event_2)
					EventHolder(event1).bind(EventItem(dialog.launcher, events[0]))
					EventHolder(event2).bind(EventItem(dialog.launcher, events[1]))
					event1.alpha = 0f
					event2.alpha = 0f
					dialog.coroutineScope.launch { animatePreview(event1, event2) }
				} else if (streamSelected) {
					contentView.findViewById<View>(R.id.agenda_stream_container).visibility = View.VISIBLE
				} else {
					contentView.findViewById<View>(R.id.empty_stream_container).visibility = View.VISIBLE
				}
			}
			// Locked: the price-tag button starts the purchase flow, the neutral button just
			// continues, and details opens the agenda model.
			if (!isUnlocked) {
				val priceTag = Billing.Feature.AGENDA_DASHBOARD.getPriceTag(builder.context)
				builder.setPositiveButton(priceTag) { dialog, view ->
					dialog.launcher.billingFlow.launchFeature(2L)
				}
				builder.setNeutralButton(R.string.button_continue)
				builder.setNegativeButton(R.string.dialog_button_details, OnNegativeClickHandler())
			} else {
				// Unlocked: the positive label and AgendaOnClickHandler's action both follow
				// streamSelected.
				val positive = if (streamSelected) R.string.label_agenda else R.string.calendar_dialog_pick_streams
				builder.setPositiveButton(positive, AgendaOnClickHandler(this))
				builder.setNegativeButton(R.string.button_continue)
			}
		}
	}

	class OnNegativeClickHandler : Function2<ActionSheetDialog, View, Unit> {

		override fun invoke(dialog: ActionSheetDialog, view: View) {
			// Uses the currently selected weather provider and the permission state at click time,
			// not the values given to the preview.
			AgendaDialogModel(dialog.launcher, dialog.launcher.calendarManager,
				dialog.launcher.weather.selectedProvider,
				dialog.launcher.permissionManager.hasCalendarPermission()) {
					dialog.launcher.dialogManager.replaceCurrent(it)
				}
		}
	}

	class AgendaOnClickHandler(
		private val previewDialog: AgendaPreviewDialog
	) : Function2<ActionSheetDialog, View, Unit> {

		override fun invoke(dialog: ActionSheetDialog, view: View) {
			// With a stream selected, opens the calendar at the current time, using the button's
			// on-screen bounds as the launch rect; otherwise opens the calendar filter selection.
			if (previewDialog.streamSelected) {
				dialog.launcher.startActivity(CalendarContract.CONTENT_URI.buildUpon()
					.appendPath("time")
					.appendPath(Calendar.getInstance().timeInMillis.toString())
					.build(),
					limitRect = view.getOnScreenBounds())
			} else {
				dialog.launcher.calendarManager.showCalendarFilterSelection()
			}
		}
	}
}
