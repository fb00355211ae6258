/*
 * Builds the rows of a launcher calendar panel: a horizontal weather strip, one header per day,
 * calendar events and action buttons. reload() reads the forecast and events from
 * CalendarDataSource. It fills the shared HourlyWeatherAdapter with minutely, hourly and
 * sunrise/sunset entries, then submits the combined Item list through differ. Items order by
 * DayKey, then by ItemType declaration order, then by a per-type tiebreak. Actions that open
 * another activity call refreshAfterAction. When the home screen starts again, that method waits
 * five seconds, syncs calendars and reloads unless a refresh is pending.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.provider.CalendarContract
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.launcher.HourlyWeatherAdapter.HourlyWeatherItem
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.DailyWeatherDataPoint
import dralalio.launcher.core.AppEnvironment
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.notification.RelativeTimeFormatter
import dralalio.launcher.purchase.PurchaseFeature
import dralalio.launcher.util.Animations
import dralalio.launcher.util.SwitchCaseException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.Random
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The constructor ends by calling reload, so dataSource must already answer forecast and events
 * when this adapter is created. needsCalendarPermission decides whether the create-event button or
 * the permission-request button appears.
 */
class CalendarAdapter(
    private val core: AppComponent,
    private val context: Context,
    private val dataSource: CalendarDataSource,
    private val needsCalendarPermission: Boolean
) : DiffAdapter<CalendarAdapter.Item>(Item::class.java) {

    private val appContext = context

    private val locale = Locale.getDefault()
    private val accentColor = ContextColors.getColor(context, R.color.niagara_mid_blue)

    /**
     * Written only by setRefreshing and read through isRefreshing. While it is true, the delayed
     * refresh in refreshAfterAction still syncs calendars but skips dataSource.refresh and reload.
     */
    private var refreshPending = false
    /**
     * Overwritten at the start of each reload and used there as "now": it filters out past
     * single-day events, places the current day's header and measures the minutes in the
     * over-cutoff weather label.
     */
    private var lastUpdateTime = System.currentTimeMillis()
    /**
     * Day of the latest reload; the create-event button is filed under this day.
     */
    private var today = DayKey(lastUpdateTime)

    /**
     * One instance shared by every HourlyViewHolder; reload replaces its contents, so the list row
     * itself never carries weather data.
     */
    private val adapter =
        HourlyWeatherAdapter(context, core.weather)

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this must stay below
     * adapter and the other fields that reload uses.
     */
    init {
        reload()
    }

    /**
     * Merges minutely entries, hourly entries and sunrise/sunset markers, sorts them by start
     * time, then flags up to two entries as selected: the first one on or after the next day
     * begins, and the first one at or after forecast.endMillis.
     */
    private fun buildEntries(forecast: ForecastBundle): List<HourlyWeatherItem> {
        val hourly = forecast.hourly
        // Only an initial capacity hint; the list grows past it if needed.
        val size = hourly.size + 4

        val entries = ArrayList<HourlyWeatherItem>(size)

        addMinutelyItems(forecast, entries)

        val firstEntry = entries.firstOrNull()

        // Hourly points are taken only when they lie after the first minutely entry, or after
        // forecast.endMillis when there is no minutely data, so the two sources do not overlap at
        // the start.
        addHourlyItems(forecast, entries, firstEntry?.startMillis ?: forecast.endMillis)
        addDailyItems(forecast, entries)

        // Sorting is needed because sunrise/sunset markers and the extra cutoff entry are appended
        // out of time order.
        entries.sortBy { it.startMillis }

        // The next calendar day after clearTime; it is the boundary between today's entries and
        // later ones.
        val midnight = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            clearTime()
        }.timeInMillis

        entries.firstOrNull {
            it.startMillis >= midnight
        }?.let {
            it.isSelected = true
        }

        // Example: entries at endMillis minus 1 min and endMillis plus 5 min give index 0, so
        // entry 1 is flagged. If nothing precedes endMillis the index is -1, and if the match is
        // the last entry there is no follower; in both cases nothing is flagged.
        val selectedIndex =
            entries.indexOfLast { it.startMillis < forecast.endMillis }

        if (selectedIndex != -1 && entries.size > selectedIndex + 1) {
            entries[selectedIndex + 1].isSelected = true
        }

        return entries
    }

    /**
     * Adds one entry per minutely point, labelled with its distance from forecast.endMillis. It
     * may also add one extra entry at the half-hour cutoff when precipitation continues past it.
     */
    private fun addMinutelyItems(
        forecast: ForecastBundle,
        entries: MutableList<HourlyWeatherItem>
    ) {
        val minutely = forecast.minutely
        // half an hour after the forecast time
        val cutoff = forecast.endMillis + 1800000
        for (point in minutely) {
            val offset = point.time - forecast.endMillis
            val minute = 60000L
            // Offsets under 60,000 ms get the "now" label instead of a minute count.
            val label = if (offset < minute) {
                context.getString(R.string.now_string_shortest)
            } else {
                // whole minutes, rounded down to a multiple of five
                val minutes = (30000 + offset).toInt() / 60000 / 5 * 5
                // Under five minutes the count itself may be 0; the label becomes "<5" instead.
                val approximation = if (offset < 300000) "<5" else "~$minutes"
                // The plural form is picked for the numeric count, then the digits in the
                // formatted text are swapped for the approximation, so grammar follows the real
                // number.
                context.resources
                    .getQuantityString(R.plurals.duration_minutes_shortest_future, minutes, minutes)
                    .replace(minutes.toString(), approximation)
            }
            val info = StringBuilder()
            info.append(WeatherFormatter.formatTemperature(point.temperature))
            val precipitation =
                WeatherFormatter.formatPrecipitationIntensity(point.precipitation, point.isPrecipitating)
            if (precipitation != null) {
                info.append(' ')
                info.append(precipitation)
            }
            entries += HourlyWeatherItem(
                point.time,
                context,
                point.icon,
                label,
                info.toString()
            )
            // The extra entry is added only when this precipitating point lasts through the cutoff
            // and starts more than 2.5 minutes before it. Example: a point starting at endMillis
            // plus 25 min is 5 min before the cutoff, so it qualifies.
            if (point.endTime >= cutoff && point.isPrecipitating &&
                (cutoff - point.time).toFloat() / 60000 > 2.5f
            ) {
                // Measured from lastUpdateTime, not endMillis, and rounded to the nearest minute.
                // Example: with lastUpdateTime at endMillis plus 2 min, the span is 28 min, shown
                // as ">28".
                val minutes = ((cutoff - lastUpdateTime + 30000) / minute).toInt()
                val longer = ">$minutes"
                val text = context.resources
                    .getQuantityString(R.plurals.duration_minutes_shortest_future, minutes, minutes)
                    .replace(minutes.toString(), longer)
                entries += HourlyWeatherItem(
                    cutoff,
                    context,
                    point.icon,
                    text,
                    info.toString()
                )
            }
        }
    }

    /**
     * Adds hourly points strictly after endMillis, labelled with a locale-best hour pattern in 12-
     * or 24-hour style following the device setting.
     */
    private fun addHourlyItems(
        forecast: ForecastBundle,
        entries: MutableList<HourlyWeatherItem>,
        endMillis: Long
    ) {
        val hourly = forecast.hourly
        val metricUnits = core.weather.isMetricUnits
        val datePattern = DateFormat.getBestDateTimePattern(
            locale,
            if (DateFormat.is24HourFormat(context)) "H" else "hh"
        )
        hourly.forEachIndexed { _, point ->
            if (point.timestampMillis > endMillis) {
                val time = DateFormat.format(datePattern, point.timestampMillis)
                // A point without a current condition is skipped entirely, not shown without an
                // icon.
                val icon = point.currentCondition?.let { WeatherFormatter.getWeatherIcon(it) }
                    ?: return@forEachIndexed
                // Metric settings use the raw temperature; otherwise the converted value is shown.
                val temperature = when {
                    metricUnits -> point.temperature
                    else -> point.temperatureConverted
                }
                val info = buildString {
                    append(WeatherFormatter.formatTemperature(temperature))
                    WeatherFormatter.formatPrecipitation(
                        point.precipitationProbability, point.currentCondition
                    )?.let { percentage ->
                        append(' ')
                        append(percentage)
                    }
                }
                entries += HourlyWeatherItem(
                    point.timestampMillis,
                    context,
                    icon,
                    time,
                    info,
                    point
                )
            }
        }
    }

    /**
     * Adds sunrise and sunset markers from the daily forecast, but only those later than
     * forecast.endMillis.
     */
    private fun addDailyItems(
        forecast: ForecastBundle,
        entries: MutableList<HourlyWeatherItem>
    ) {
        val daily = forecast.daily

        if (daily.isEmpty()) {
            return
        }

        // Both spans are built once per call and shared by every marker added below.
        val sunriseIcon = createIconSpan(R.drawable.ic_expand_less_24dp)
        val sunsetIcon = createIconSpan(R.drawable.ic_expand_more_24dp)
        val datePattern = DateFormat.getBestDateTimePattern(
            locale,
            if (DateFormat.is24HourFormat(context)) "H:mm" else "hh:mm"
        )

        daily.forEach { point ->
            if (point.timestampMillis > forecast.startMillis) {
                return
            }

            // Daily sunrise and sunset are in seconds and are converted to milliseconds to compare
            // with forecast times.
            val sunrise = point.sunrise * 1000L
            if (sunrise > forecast.endMillis) {
                entries += HourlyWeatherItem(
                    sunrise,
                    context,
                    R.drawable.ic_weather_twilight,
                    DateFormat.format(datePattern, sunrise),
                    sunriseIcon
                )
            }
            val sunset = point.sunset * 1000L
            if (sunset > forecast.endMillis) {
                entries += HourlyWeatherItem(
                    sunset,
                    context,
                    R.drawable.ic_weather_twilight,
                    DateFormat.format(datePattern, sunset),
                    sunsetIcon
                )
            }
        }
    }

    /**
     * Returns a single space carrying the given icon as an ImageSpan, tinted with the theme's
     * secondary text color. The icon is an 18 dp square, so density 2.0 gives 36 px. The !! throws
     * if the drawable cannot be loaded.
     */
    private fun createIconSpan(iconRes: Int): CharSequence {
        val drawable = ContextColors.getDrawable(context, iconRes)!!
        drawable.tint(getAttributeColor(context, R.attr.onBackgroundSecondaryColor))
        val bound = (18 * core.appConfig.density).roundToInt()
        drawable.setBounds(0, 0, bound, bound)
        val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
        return SpannableStringBuilder()
            .append(" ", imageSpan, 0)
    }

    /**
     * Registers a listener that acts once, on the first onStart after the call. It then waits 5 s,
     * unregisters itself, syncs calendars, and refreshes the data source and reloads unless a
     * refresh is pending. Each call registers its own listener.
     */
    private fun refreshAfterAction() {
        val listener = object : HomeLifecycleListener {
            private var started = false

            override fun onStop() {}

            override fun onStart(timestamp: Long) {
                // Guards against a second onStart arriving during the five-second delay, before
                // the listener is unregistered.
                if (started) {
                    return
                }
                started = true
                val thisListener = this
                core.launch {
                    delay(5000L)
                    core.appConfig.listeners.unregister(thisListener)
                    core.calendarManager.sync()
                    if (!isRefreshing) {
                        dataSource.refresh()
                        reload()
                    }
                }
            }
        }
        core.appConfig.listeners.register(listener)
    }

    /**
     * Only records the flag; nothing is reloaded here.
     */
    fun setRefreshing(value: Boolean) {
        refreshPending = value
    }

    val isRefreshing: Boolean
        get() = refreshPending

    /**
     * Rebuilds every row from scratch. lastUpdateTime and today are set first because the weather
     * labels, event filtering and header placement below all read them.
     */
    fun reload() {
        val now = System.currentTimeMillis()
        this.lastUpdateTime = now
        today = DayKey(now)
        val forecastBundle = dataSource.forecast
        val hourlyWeatherItems = forecastBundle?.let { buildEntries(it) } ?: emptyList()
        adapter.submitItems(hourlyWeatherItems)
        val eventItems = ArrayList<EventItem>()
        for (event in dataSource.events) {
            // Events with count 0 become one row, kept while they have not ended. Other events get
            // one row per day, count + 1 days in all.
            if (event.count == 0) {
                if (event.endTime >= lastUpdateTime) {
                    eventItems.add(EventItem(core, event))
                }
            } else {
                val allDay = event.isAllDay
                val calendar = Calendar.getInstance()
                calendar.clearTime()
                val todayStart = calendar.timeInMillis
                calendar.timeInMillis = event.startTime
                // Example: count 2 gives three rows titled "(1/3)", "(2/3)" and "(3/3)". Days that
                // began before today are skipped, but the counter still advances, so the remaining
                // rows keep their original numbering.
                val lastDay = event.count
                val dayCount = lastDay + 1
                for (day in 0 until dayCount) {
                    // Day 0 uses the event's own start instant rather than midnight. Later days
                    // keep that time of day, so a first day that began earlier than today's start
                    // is dropped.
                    val dayStart = calendar.timeInMillis
                    if (dayStart >= todayStart) {
                        val title = "${event.title} (${day + 1}/$dayCount)"
                        // Timed events show their start only on the first day's row and their end
                        // only on the last day's row. All-day events show neither.
                        val rangeStart = if (!allDay && day == 0) event.startTime else null
                        val rangeEnd = if (!allDay && day == lastDay) event.endTime else null
                        eventItems.add(EventItem(core, event, dayStart, title, rangeStart, rangeEnd))
                    }
                    if (day != lastDay) {
                        calendar.add(Calendar.DAY_OF_YEAR, 1)
                    }
                }
            }
        }
        // The click handler opens the system insert-event screen. Launch failures are reported,
        // and refreshAfterAction runs after the try/catch even if the launch failed. spanCount 0
        // sorts it before other buttons of the same day.
        val createEventButton =
            ButtonItem(
                context, today,
                R.drawable.ic_add_24dp, R.string.calendar_dialog_create_event,
                spanCount = 0
            ) { view ->
                val intent = Intent(Intent.ACTION_INSERT).apply {
                    data = CalendarContract.Events.CONTENT_URI
                }
                intent.addLaunchFlags()
                intent.sourceBounds = view.getBoundsOnScreen()
                val options = Animations.launchOptions(view) ?: Animations.defaultLaunchOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorReporter.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorReporter.reportUnknownError(context, e)
                }
                refreshAfterAction()
            }
        // HeaderItem equality is by day, and HashSet.add keeps the first element of a given day.
        // Adding the forecast days first therefore makes a day's header carry its weather. The
        // later "now" and event-day headers only fill days still missing.
        val daySet = HashSet<HeaderItem>()
        val forecast = dataSource.forecast
        if (forecast != null) {
            forecast.daily.forEach {
                daySet.add(HeaderItem(it.timestampMillis, it))
            }
        }
        daySet.add(HeaderItem(lastUpdateTime))
        eventItems.forEach { eventItem ->
            daySet.add(HeaderItem(eventItem.startMillis))
        }
        val items = mutableListOf<Item>()
        // The weather strip row appears only when the shared adapter reports at least one entry.
        if (adapter.count > 0) {
            items += HourlyItem(lastUpdateTime)
        }
        if (!needsCalendarPermission) {
            items += createEventButton
        }
        items += daySet
        items += eventItems
        items += buildBottomButtons()
        differ.submitList(items)
    }

    /**
     * Builds the rows filed under the day of Long.MAX_VALUE, so they fall after every real day.
     * Within that day, spanCount orders them: the permission or promotion button comes first, then
     * the calendar-opening button.
     */
    private fun buildBottomButtons(): List<ButtonItem> {
        val requestCalendarButton = when {
            needsCalendarPermission -> ButtonItem(
                context, DayKey(Long.MAX_VALUE),
                R.drawable.ic_event_24dp,
                R.string.calendar_dialog_show_appointments,
                spanCount = 1
            ) {
                core.launch {
                    // A grant is passed to calendarManager; a permanent denial opens the app
                    // settings; any other result does nothing.
                    when (core.permissionManager.request("android.permission.READ_CALENDAR")) {
                        PermissionResult.GRANTED -> core.calendarManager.onPermissionGranted()
                        PermissionResult.DENIED_FOREVER -> core.controller2.openAppSettings()
                        else -> Unit
                    }
                }
            }
            else -> null
        }
        var promotionButton: ButtonItem? = null
        // At most one of the permission and promotion buttons is present. A promotion is offered
        // only to non-premium users who have already granted calendar access.
        if (!core.purchaseManager.license.isPremium && requestCalendarButton == null) {
            val day = DayKey(Long.MAX_VALUE)
            val onPromotionClick: (View) -> Unit = {
                core.purchaseManager.showPurchase(it, PurchaseFeature.FEATURE_PREVIEW)
            }
            // One of three promotion texts is picked at random on every reload, so the tile may
            // change text between reloads.
            promotionButton = when (Random().nextInt(3)) {
                0 -> ButtonItem(
                    context, day, R.drawable.ic_home_24dp,
                    R.string.calendar_dialog_promotion_at_a_glance,
                    subtitle = core.purchaseManager.purchaseEntry,
                    spanCount = 1,
                    layoutRes = R.layout.calendar_tile_promotion,
                    onClick = onPromotionClick
                )
                1 -> ButtonItem(
                    context, day, R.drawable.ic_sun_24dp,
                    R.string.calendar_dialog_promotion_weather,
                    subtitle = core.purchaseManager.purchaseEntry,
                    spanCount = 1,
                    layoutRes = R.layout.calendar_tile_promotion,
                    onClick = onPromotionClick
                )
                else -> ButtonItem(
                    context, day, R.drawable.ic_calendar_view_day_24dp,
                    R.string.calendar_dialog_promotion_more_appointments,
                    subtitle = core.purchaseManager.purchaseEntry,
                    spanCount = 1,
                    layoutRes = R.layout.calendar_tile_promotion,
                    onClick = onPromotionClick
                )
            }
        }
        // listOfNotNull drops whichever of the first two buttons are absent. The last button has
        // no title text (titleRes 0), so ButtonViewHolder hides its title. It opens the calendar
        // app and then schedules a refresh.
        return listOfNotNull(
            requestCalendarButton, promotionButton,
            ButtonItem(
                context, DayKey(Long.MAX_VALUE),
                R.drawable.ic_expand_less_24dp, 0,
                subtitleRes = 0,
                spanCount = 2,
                layoutRes = R.layout.calendar_tile_button_centered
            ) { view ->
                val intent = IntentHelper.createCalendarIntent(core.controller2)
                intent.addLaunchFlags()
                intent.sourceBounds = view.getBoundsOnScreen()
                val options = Animations.launchOptions(view) ?: Animations.defaultLaunchOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorReporter.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorReporter.reportUnknownError(context, e)
                }
                refreshAfterAction()
            }
        )
    }

    /**
     * The view type is the item's layout resource id. All three button layouts share
     * ButtonViewHolder, and any other id throws SwitchCaseException.
     */
    override fun createViewHolder(view: View, type: Int): ViewHolder<out Item> {
        return when (type) {
            R.layout.calendar_tile_button,
            R.layout.calendar_tile_button_centered,
            R.layout.calendar_tile_promotion -> ButtonViewHolder(view)
            R.layout.calendar_tile_event -> EventViewHolder(view)
            R.layout.calendar_tile_header -> HeaderViewHolder(view)
            R.layout.calendar_tile_recycler_view_horizontal -> HourlyViewHolder(view)
            else -> throw SwitchCaseException(type)
        }
    }

    override fun getContext(): Context {
        return appContext
    }

    /**
     * Hosts the shared hourly adapter in a horizontal list. Its bind does nothing because the
     * content arrives through adapter.submitItems in reload, not through the item.
     */
    inner class HourlyViewHolder(view: View) : ViewHolder<HourlyItem>(view) {

        private val recyclerView: RecyclerView =
            itemView.findViewById(R.id.recycler_view)
        private val scrollHint: View =
            itemView.findViewById(R.id.scroll_hint)
        private var atStart = true

        init {
            recyclerView.adapter = adapter
            // With the item animator removed, resubmitted weather entries change in place without
            // change animations.
            recyclerView.itemAnimator = null
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val atStart = !recyclerView.canScrollHorizontally(-1)
                    // Fades only when the at-start state flips: the hint fades in once the list is
                    // back at its left edge and fades out as soon as it can scroll left.
                    if (this@HourlyViewHolder.atStart != atStart) {
                        this@HourlyViewHolder.atStart = atStart
                        when {
                            atStart -> Animations.fadeIn(scrollHint)
                            else -> Animations.fadeOut(scrollHint)
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
            })
        }

        override fun onBindViewHolder(item: HourlyItem) {
        }
    }

    /**
     * Shows a day header. A click opens an event-creation intent from core.controller2 for the
     * header's timeMillis, then schedules a refresh.
     */
    inner class HeaderViewHolder(view: View) : ViewHolder<HeaderItem>(view) {
        private val dateView: TextView = itemView.findViewById(R.id.date_text_view)
        private val timeView: TextView = itemView.findViewById(R.id.time_until_text_view)
        private val descriptionView: TextView = itemView.findViewById(R.id.description_text_view)
        private val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)

        init {
            bindClick(this, itemView) { v: View, h: HeaderItem ->
                val intent = core.controller2.createEventIntent(h.timeMillis)
                intent.addLaunchFlags()
                intent.sourceBounds = v.getBoundsOnScreen()
                val options = Animations.launchOptions(v) ?: Animations.defaultLaunchOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorReporter.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorReporter.reportUnknownError(context, e)
                }
                refreshAfterAction()
            }
        }

        override fun onBindViewHolder(item: HeaderItem) {
            dateView.text = item.dateLabel
            timeView.text = item.timeLabel
            descriptionView.apply {
                val summary = item.summary
                // A header without a forecast has no summary, so the description line is removed
                // from layout rather than left blank.
                if (!summary.isNullOrEmpty()) {
                    visibility = View.VISIBLE
                    text = summary
                } else {
                    visibility = View.GONE
                }
            }
            iconView.apply {
                visibility = if (item.conditionIcon != null) View.VISIBLE else View.GONE
                setImageDrawable(item.conditionIcon)
            }
        }
    }

    inner class ButtonViewHolder(view: View) : ViewHolder<ButtonItem>(view) {
        private val titleView: TextView = itemView.findViewById(R.id.header_text_view)
        /**
         * Nullable because findViewById is called on layouts that may lack this view; binding then
         * skips the subtitle.
         */
        private val subtitleView: TextView? = view.findViewById(R.id.content_text_view)
        private val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)
        init {
            bindClick(this, itemView) { v: View, item: ButtonItem -> item.onClick(v) }
        }

        override fun onBindViewHolder(item: ButtonItem) {
            titleView.apply {
                val title = item.title
                if (!title.isNullOrEmpty()) {
                    visibility = View.VISIBLE
                    text = title
                } else {
                    visibility = View.GONE
                }
            }
            subtitleView?.apply {
                val subtitle = item.subtitle
                if (!subtitle.isNullOrEmpty()) {
                    visibility = View.VISIBLE
                    text = subtitle
                } else {
                    visibility = View.GONE
                }
            }
            iconView.setImageDrawable(item.icon)
        }
    }

    inner class EventViewHolder(view: View) : ViewHolder<EventItem>(view) {
        private val titleView: TextView = view.findViewById(R.id.header_text_view)
        private val subtitleView: TextView = view.findViewById(R.id.content_text_view)
        private val iconView: ImageView = view.findViewById(R.id.icon_image_view)

        override fun onBindViewHolder(item: EventItem) {
            titleView.apply {
                text = item.title
            }
            subtitleView.apply {
                val details = item.details
                if (!details.isNullOrEmpty()) {
                    visibility = View.VISIBLE
                    text = details
                } else {
                    visibility = View.GONE
                }
            }
            // Reassigned on every bind so the click opens the event now bound to this recycled
            // holder.
            itemView.setOnClickListener { view ->
                item.openEvent(itemView.context, view)
                refreshAfterAction()
            }
            val color = item.color
            // A color of 0 falls back to the panel's accent blue.
            val tint = if (color == 0) accentColor else color
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(tint))
        }
    }

    /**
     * With only environment and event given, the defaults describe a single-day row: the event's
     * start, its title, and a time range unless it is all-day.
     */
    class EventItem(
        private val environment: AppEnvironment,
        private val event: FrameMetricsEvent,
        val startMillis: Long = event.startTime,
        val title: String? = event.title,
        rangeStart: Long? = if (!event.isAllDay) event.startTime else null,
        rangeEnd: Long? = if (!event.isAllDay) event.endTime else null
    ) : Item(startMillis, ItemType.EVENT) {

        /** An event row made by a part of the component that sees it as its full core. */
        constructor(environment: FullCoreComponent, event: FrameMetricsEvent) :
                this(environment as AppEnvironment, event)

        val color: Int = event.color
        /**
         * Declared before details so it is already set when buildDetails reads it during
         * initialization.
         */
        private val hasRange = (rangeStart != null) || (rangeEnd != null)
        val details: String? = buildDetails(event.description, rangeStart, rangeEnd)

        init {
            CalendarColor(environment.context, color)
        }

        /**
         * Without a range, returns the description, or null when it is blank. With a range, builds
         * "start - end • relative time", with the description on a second line when present. A
         * missing start or end drops its part; the relative time follows only the start.
         */
        private fun buildDetails(description: String, rangeStart: Long?, rangeEnd: Long?): String? {
            val hasText = !description.isBlank()
            if (!hasRange) {
                return if (!hasText) null else description
            }
            return buildString {
                val formatter = environment.preferenceStore
                rangeStart?.let { start ->
                    append(formatter.formatDate(start))
                }
                rangeEnd?.let { end ->
                    append(" - ")
                    append(formatter.formatDate(end))
                }
                rangeStart?.let { start ->
                    val relativeTime = RelativeTimeFormatter(environment.context, start)
                    append(" \u2022 ")
                    append(relativeTime.currentText)
                }
                if (hasText) {
                    append('\n')
                    append(description)
                }
            }
        }

        override val layoutRes: Int
            get() = R.layout.calendar_tile_event

        /**
         * require throws IllegalArgumentException for any other item type. Rows count as unchanged
         * when both title and details text match.
         */
        override fun isCompatibleWith(other: Item): Boolean {
            require(other is EventItem)
            return title == other.title && details == other.details
        }

        fun openEvent(context: Context, view: View) {
            event.openEvent(context, view)
        }

        /**
         * Identity is the event id alone, so every day row of a multi-day event shares it.
         */
        override fun representsSameItem(other: Item): Boolean {
            return other is EventItem && event.id == other.event.id
        }

        /**
         * After day and type, rows without a time range sort before rows with one (false before
         * true), then by start, then by event id.
         */
        override fun compareTo(other: Item): Int {
            var comparison = super.compareTo(other)
            if (comparison != 0) {
                return comparison
            }
            require(other is EventItem)
            comparison = hasRange.compareTo(other.hasRange)
            if (comparison != 0) {
                return comparison
            }
            comparison = startMillis.compareTo(other.startMillis)
            if (comparison != 0) {
                return comparison
            }
            return event.id.compareTo(other.event.id)
        }
    }

    /**
     * The list holds a single weather strip row. It always matches itself and never counts as
     * changed; its contents are updated through the shared adapter instead.
     */
    class HourlyItem(
        daySeed: Long
    ) : Item(daySeed, ItemType.HOURLY_WEATHER) {

        override val layoutRes: Int = R.layout.calendar_tile_recycler_view_horizontal

        override fun representsSameItem(other: Item): Boolean {
            return true
        }

        override fun isCompatibleWith(other: Item): Boolean {
            return true
        }
    }

    /**
     * Inner because it reads core and context. Both labels are computed once at construction, so a
     * header's relative time stays fixed until the next reload.
     */
    inner class HeaderItem(
        val timeMillis: Long,
        private val dailyWeather: DailyWeatherDataPoint? = null
    ) : Item(timeMillis, ItemType.HEADER) {

        val dateLabel = core.preferenceStore.formatDayLabel(timeMillis)

        val timeLabel = RelativeTimeFormatter(context, timeMillis, true).currentText

        val summary = buildSummary()

        /**
         * Null when there is no forecast or no condition, which hides the icon view when bound.
         */
        val conditionIcon: Drawable? = run {
            val condition = dailyWeather?.weatherCondition
            if (condition != null) {
                ContextColors.getDrawable(context, WeatherFormatter.getWeatherIcon(condition))
            } else {
                null
            }
        }

        private fun buildSummary(): CharSequence? {
            val weather = dailyWeather ?: return null
            val temperature = when {
                core.weather.isMetricUnits -> weather.night
                else -> weather.day
            }
            // The summary reads "max / min", then any precipitation text, then " • " and the
            // condition's description when present.
            val summary = StringBuilder(
                WeatherFormatter.formatTemperature(temperature.max) + " / " +
                        WeatherFormatter.formatTemperature(temperature.min)
            )
            val precipitation =
                WeatherFormatter.formatPrecipitation(weather.precipitation, weather.weatherCondition)
            if (precipitation != null) {
                summary.append(" ")
                summary.append(precipitation)
            }
            val condition = weather.weatherCondition
            if (condition != null) {
                val description = condition.description
                if (description != null) {
                    summary.append(" \u2022 ")
                    summary.append(description)
                }
            }
            return summary.toString()
        }

        override val layoutRes: Int
            get() = R.layout.calendar_tile_header

        /**
         * require throws IllegalArgumentException for any other item type; any change to a visible
         * label makes the row rebind.
         */
        override fun isCompatibleWith(other: Item): Boolean {
            require(other is HeaderItem)
            return dateLabel == other.dateLabel &&
                    timeLabel == other.timeLabel &&
                    summary == other.summary
        }

        /**
         * Equality and hash use only the day, which lets the HashSet in reload keep one header per
         * day.
         */
        override fun equals(other: Any?): Boolean {
            return this === other ||
                    other is HeaderItem && (day == other.day)
        }

        override fun hashCode(): Int {
            return day.hashCode()
        }

        override fun representsSameItem(other: Item): Boolean {
            return other is HeaderItem && day == other.day
        }
    }

    /**
     * Title and subtitle default to the given string resources, and stay null when the id is 0.
     * spanCount acts only as the ordering tiebreak among buttons of the same day.
     */
    class ButtonItem(
        context: Context,
        daySeed: DayKey, iconId: Int,
        private val titleRes: Int,
        val title: CharSequence? =
            if (titleRes != 0) context.getText(titleRes) else null,
        private val subtitleRes: Int = 0,
        val subtitle: CharSequence? =
            if (subtitleRes != 0) context.getText(subtitleRes) else null,
        private val spanCount: Int,
        override val layoutRes: Int = R.layout.calendar_tile_button,
        val onClick: (view: View) -> Unit
    ) : Item(daySeed, ItemType.BUTTON) {

        val icon = ContextColors.getDrawable(context, iconId)

        /**
         * Among buttons on the same day, the smaller spanCount comes first.
         */
        override fun compareTo(other: Item): Int {
            val comparison = super.compareTo(other)
            if (comparison != 0) {
                return comparison
            }
            require(other is ButtonItem)
            return spanCount - other.spanCount
        }

        /**
         * Buttons with the same title and subtitle resources count as the same row across reloads.
         */
        override fun representsSameItem(other: Item): Boolean {
            return other is ButtonItem &&
                    titleRes == other.titleRes && subtitleRes == other.subtitleRes
        }

        override fun isCompatibleWith(other: Item): Boolean {
            return true
        }
    }

    /**
     * Base row type. typeOrder comes from the enum ordinal, so within one day the rows order as
     * HOURLY_WEATHER, HEADER, EVENT, BUTTON. Reordering the enum reorders the list.
     */
    abstract class Item(
        val day: DayKey,
        type: ItemType
    ) : DiffCallback.Diffable<Item> {

        private val typeOrder = type.ordinal

        constructor(daySeed: Long, type: ItemType) : this(DayKey(daySeed), type)

        override fun compareTo(other: Item): Int {
            val comparison = day.compareTo(other.day)
            if (comparison != 0) {
                return comparison
            }
            return typeOrder - other.typeOrder
        }
    }

    /**
     * Calendar day of an instant in the default time zone and locale calendar; instants on the
     * same date compare equal regardless of time of day.
     */
    class DayKey(timeMillis: Long) : Comparable<DayKey> {
        private val dayOfYear: Int
        private val year: Int

        init {
            val calendar = Calendar
                .getInstance()
                .apply {
                    this.timeInMillis = timeMillis
                }
            dayOfYear = calendar[Calendar.DAY_OF_YEAR]
            year = calendar[Calendar.YEAR]
        }

        /**
         * Year is compared first, so 31 December of one year sorts before 1 January of the next
         * even though its day of year is larger.
         */
        override fun compareTo(other: DayKey): Int {
            var comparison = year - other.year
            if (comparison != 0) {
                return comparison
            }
            comparison = dayOfYear - other.dayOfYear
            return comparison
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DayKey) return false
            return (dayOfYear == (other).dayOfYear) && (year == (other).year)
        }

        override fun hashCode(): Int {
            var result = dayOfYear
            result = 31 * result + year
            return result
        }
    }

    /**
     * Declaration order sets the order of row types within a day, through Item's typeOrder.
     */
    enum class ItemType {
        HOURLY_WEATHER, HEADER, EVENT, BUTTON
    }

    companion object
}
