/*
 * Turns one weather forecast into display data: a current reading, frames for the next 30 minutes
 * split where precipitation starts or stops, and hourly and daily lists for a summary. The current
 * observation is merged into a time-sorted hourly list, which hourlyAt reads by finding the
 * bracketing hours and interpolating between them. buildSlots groups minutely precipitation into
 * change events and turns each into a frame with toSegment, or builds one interpolated frame when
 * there is no minutely data. computeSlotTime then estimates when the first frame stops being
 * accurate. The apparent flag is read on every call, so changing it only affects later results.
 */
package app.launcher

import dralalio.launcher.backend.model.common.DailyWeatherDataPoint
import dralalio.launcher.backend.model.common.HourlyWeatherDataPoint
import dralalio.launcher.backend.model.common.MinutelyWeatherDataPoint
import dralalio.launcher.backend.model.common.WeatherForecast
import dralalio.launcher.util.InterpolationUtil
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import weather.PrecipitationType
import weather.WeatherManager as HorizontalForecastView

class CachedWeather(
  private val forecast: WeatherForecast,
  timestamp: Long,
  apparent: Boolean,
) {
  /**
   * Only stored for callers; the methods below use their own timestamp parameters instead.
   */
  val timestamp = timestamp

  /**
   * Holds the current observation followed by every hourly point, sorted by time, so interpolation
   * can start before the first hourly entry. The current point borrows the first hourly
   * precipitation probability, or 0 when there are no hourly points.
   */
  private val hourly: ArrayList<HourlyWeatherDataPoint> =
    ArrayList<HourlyWeatherDataPoint>(forecast.hourly.size + 1).apply {
      add(forecast.current.toHourly(forecast.hourly.firstOrNull()?.precipitationProbability ?: 0f))
      addAll(forecast.hourly)
      sortBy { it.timestamp }
    }

  /** Controls what temperature should be used. */
  var apparent = apparent

  companion object {
    /**
     * Segments count a minutely point as wet only above this value, while isMixedPrecipitation
     * also counts a point exactly at it.
     */
    private const val PRECIPITATION_THRESHOLD = 0.1f

    /**
     * A null side returns the other side unchanged. For two distinct hours, the weight t blends
     * each value linearly: with t of 0.25, temperatures 10 and 14 give 11. The condition comes
     * from the nearer hour, h0 below 0.5 and h1 from 0.5 on.
     */
    private fun interpolate(
      h0: HourlyWeatherDataPoint?,
      h1: HourlyWeatherDataPoint?,
      now: Long
    ): HourlyWeatherDataPoint? {
      if (h0 == null) return h1
      if (h1 == null) return h0
      val t0 = h0.timestampMillis
      val t1 = h1.timestampMillis
      if (t0 == t1) return h1
      // Callers must pass hours in order with now between them, which findBracketingHours
      // guarantees by scanning the sorted list.
      require(t0 < t1) { "$t0 > $t1" }
      require(t0 <= now && t1 >= now) { "now ($now) not in between $t0 and $t1" }
      val t = InterpolationUtil.inverseLerpLong(t0, t1, now)
      return HourlyWeatherDataPoint(
        now / 1000L,
        h0.temperature + (h1.temperature - h0.temperature) * t,
        h0.feelsLike + (h1.feelsLike - h0.feelsLike) * t,
        h0.precipitationProbability +
          (h1.precipitationProbability - h0.precipitationProbability) * t,
        (if (t < 0.5f) h0.currentCondition else h1.currentCondition)
          ?.let { listOf(it) } ?: emptyList(),
      )
    }
  }

  /**
   * Returns the last hour at or before the timestamp and the first hour after it. A time before
   * the first hour gives null on the left, and a time after the last hour gives null on the right.
   * No data, or a time more than 12 hours past the current observation or more than an hour past
   * the last hourly point, gives two nulls.
   */
  private fun findBracketingHours(timestamp: Long): Pair<HourlyWeatherDataPoint?, HourlyWeatherDataPoint?> {
    if (
      (timestamp > forecast.current.timestampMillis + 12 * 3600 * 1000L || hourly.isEmpty()
        || timestamp > hourly.last().timestampMillis + 3600 * 1000L)
    ) {
      return null to null
    }

    var left: HourlyWeatherDataPoint? = null
    for (h in hourly) {
      // The strict comparison makes a time exactly on an hour that hour's left side.
      if (h.timestampMillis > timestamp) {
        return left to h
      }
      left = h
    }
    return hourly.last() to null
  }

  private fun hourlyAt(timestamp: Long): HourlyWeatherDataPoint? {
    val (left, right) = findBracketingHours(timestamp)
    return interpolate(left, right, timestamp)
  }

  /**
   * The window is 30 minutes. The events list is empty only when there is no minutely data,
   * because buildPrecipitationEvents always appends a closing event otherwise.
   */
  private fun buildSlots(timestamp: Long, only1: Boolean): List<FrameMetrics> {
    val duration = 1800000L
    val slotEnd = timestamp + duration

    if (hourly.isEmpty()) return emptyList()

    val events = buildPrecipitationEvents(
      events = forecast.minutely.sortedBy { it.timestamp },
      windowStart = timestamp,
      windowEnd = slotEnd,
      only1 = only1,
    )
    if (events.isEmpty()) {
      val hour = hourlyAt(timestamp) ?: return emptyList()
      val condition = hour.currentCondition ?: return emptyList()
      return listOf(
        FrameMetrics(
          icon = HorizontalForecastView.getWeatherIcon(condition),
          temperature = if (apparent) hour.temperature else hour.temperatureConverted,
          precipitation = 0f,
          isPrecipitating = false,
          startTime = timestamp,
          endTime = slotEnd,
        ),
      )
    }

    val segments = ArrayList<FrameMetrics>(if (only1) 1 else events.size)
    for (event in events) {
      val segment = toSegment(event) ?: continue
      segments.add(segment)
      // With only1, the first event that toSegment can convert is the one kept.
      if (only1) break
    }
    return segments
  }

  /**
   * Returns when the displayed frame is expected to change: at the frame end, at the next hour, at
   * the midpoint between hours if the icon differs, or earlier when the rounded temperature
   * crosses a boundary. With no bracketing hours at all it returns Long.MAX_VALUE.
   */
  private fun computeSlotTime(timestamp: Long, frame: FrameMetrics): Long {
    // This holds for the first frame of buildSlots, which always starts at the window start.
    require(frame.startTime == timestamp && frame.endTime > timestamp)
    val (left, right) = findBracketingHours(timestamp)

    // first check if we can get the bounding next hour
    if (right == null) return if (left != null) frame.endTime else Long.MAX_VALUE
    var nextCapped = min(frame.endTime, right.timestampMillis)

    // then if the icon has changed, cap at the middle between the two hours
    val icon = frame.icon
    if (right.currentCondition?.let { HorizontalForecastView.getWeatherIcon(it) } != icon) {
      if (left != null) {
        val approximateMiddle = (left.timestampMillis + right.timestampMillis) / 2L
        if (approximateMiddle > timestamp) {
          nextCapped = min(approximateMiddle, nextCapped)
        }
      }
    }

    // estimate when the rounded temperature changes by interpolating towards the next hour
    val fromTemp = frame.temperature
    val toTemp = if (apparent) right.temperature else right.temperatureConverted
    if (DimenUtils.round(fromTemp) != DimenUtils.round(toTemp)) {
      // The target is the half-step boundary in the direction of travel. If progress is 0.25
      // between a 10:00 start and an 11:00 hour, the estimate is 10:15, which is then capped by
      // nextCapped.
      val target = DimenUtils.round(fromTemp) + (if (fromTemp > toTemp) -0.501f else 0.5f)
      val progress = InterpolationUtil.inverseLerp(fromTemp, toTemp, target)
      return min(
        (frame.startTime + (right.timestampMillis - frame.startTime) * progress).toLong(),
        nextCapped,
      )
    }

    return nextCapped
  }

  /**
   * Expects points sorted by time and reads only those after windowStart and up to windowEnd. A
   * change in wet or dry state is confirmed only once the new state has lasted three minutes. For
   * example, with dry points up to 10:04 and wet points from 10:05, the 10:08 point closes a dry
   * event from 10:00 to 10:05.
   */
  private fun buildPrecipitationEvents(
    events: Collection<MinutelyWeatherDataPoint>,
    windowStart: Long,
    windowEnd: Long,
    only1: Boolean,
  ): List<PrecipitationChangeEvent> {
    if (events.isEmpty()) return emptyList()
    val window = ArrayList<PrecipitationChangeEvent>(3)
    var lastEventValue: Boolean? = null
    var lastEventStamp = windowStart
    // a change of the precipitation state only counts once it has lasted for EVENT_WINDOW
    var changeStamp = lastEventStamp
    var maxPrecipitation = 0f
    val EVENT_WINDOW = 180000L

    for (point in events) {
      if (point.timestampMillis <= windowStart) continue
      if (point.timestampMillis > windowEnd) break
      val stamp = point.timestampMillis
      val currPrecipitation = point.precipitation > PRECIPITATION_THRESHOLD
      maxPrecipitation = max(maxPrecipitation, point.precipitation)
      if (lastEventValue == null) lastEventValue = currPrecipitation
      if (lastEventValue != currPrecipitation) {
        if (changeStamp > lastEventStamp) {
          if (stamp >= EVENT_WINDOW + changeStamp) {
            window.add(
              PrecipitationChangeEvent(
                startMillis = lastEventStamp,
                endMillis = changeStamp,
                maxPrecipitationAmount = if (!currPrecipitation) maxPrecipitation
                else 0f,
              )
            )
            if (only1) return window
            // The peak is reset only after a wet span closes, so the next wet event reports its
            // own maximum.
            if (!currPrecipitation) maxPrecipitation = 0f
            lastEventValue = currPrecipitation
            lastEventStamp = changeStamp
          }
        } else {
          changeStamp = stamp
        }
      } else if (changeStamp > lastEventStamp) {
        // The state returned before three minutes passed, so the pending change is dropped.
        changeStamp = lastEventStamp
      }
    }

    // The open span always runs to the window end, even when no point fell inside the window.
    window.add(
      PrecipitationChangeEvent(
        startMillis = lastEventStamp,
        endMillis = windowEnd,
        maxPrecipitationAmount = if (lastEventValue == true) maxPrecipitation else 0f,
      )
    )
    return window
  }

  /**
   * Takes its conditions from the hour interpolated at the event start. If the hourly condition
   * agrees with the event's wet or dry state, its icon is used. Otherwise a wet event gets a
   * precipitation type from nearby hours, then from the day, then from the feels-like temperature.
   */
  private fun toSegment(slot: PrecipitationChangeEvent): FrameMetrics? {
    val hour = hourlyAt(slot.startMillis) ?: return null
    val condition = hour.currentCondition ?: return null

    val conditionType = HorizontalForecastView.getPrecipitationType(condition)
    var type = PrecipitationType.NONE
    val icon = if ((conditionType != PrecipitationType.NONE) == slot.hasPrecipitation) {
      HorizontalForecastView.getWeatherIcon(condition)
    } else {
      if (slot.hasPrecipitation) {
        // look for a precipitation type from one hour before to four hours after the event
        val basePer = slot.startMillis - 3600000

        run {
          var scanWindow = basePer..(slot.endMillis + 3600 * 1000L * 4)

          scanHours@for (hour in hourly) {
            if (!scanWindow.contains(hour.timestampMillis)) continue
            val c = hour.currentCondition ?: continue
            type = HorizontalForecastView.getPrecipitationType(c)
            if (type != PrecipitationType.NONE) break@scanHours
          }
        }

        if (type == PrecipitationType.NONE) {
          // Matches a daily entry that starts within the 24 hours before the event.
          val daily = forecast.daily.find { slot.startMillis - it.timestampMillis in 0..86400000L }

          if (daily != null) {
            val dailyCondition = daily.condition
            if (dailyCondition != null) {
              type = HorizontalForecastView.getPrecipitationType(dailyCondition)
            }
          }
        }

        // if the daily condition is not available or gives nothing, fall back to the temperature
        if (type == PrecipitationType.NONE) {
          type = HorizontalForecastView.getPrecipitationTypeForTemperature(hour.feelsLike)
        }

        // Throws if even the temperature fallback gives no precipitation type.
        require(type != PrecipitationType.NONE)
      }

      HorizontalForecastView.getPrecipitationIcon(type, 0f)
    }

    return FrameMetrics(
      icon = icon,
      temperature = if (apparent) hour.temperature else hour.temperatureConverted,
      precipitation = if (slot.hasPrecipitation) {
        // A wet frame shows at least 0.5 and a dry frame at most 0.5, so a probability of 0.2 on a
        // wet frame is shown as 0.5.
        max(hour.precipitationProbability, 0.5f)
      } else {
        min(hour.precipitationProbability, 0.5f)
      },
      isPrecipitating = slot.hasPrecipitation,
      startTime = slot.startMillis,
      endTime = slot.endMillis,
    )
  }

  fun getHourlyInRange(startMillis: Long, endMillis: Long): List<HourlyWeatherDataPoint> {
    // Both ends are excluded, and the merged current observation is never included.
    return forecast.hourly.filter { it.timestampMillis in (startMillis + 1) until endMillis }
  }

  fun currentConditions(timestamp: Long): CurrentConditions? {
    // Only the first frame is built; computeSlotTime gives the time this reading stays valid.
    val slot = buildSlots(timestamp, true).let { if (it.isEmpty()) return@let null else return@let it.first() }
      ?: return null

    return CurrentConditions(
      timeMillis = computeSlotTime(timestamp, slot),
      temperature = HorizontalForecastView.formatTemperature(slot.temperature),
      icon = slot.icon,
    )
  }

  fun dailyForecast(timestamp: Long): List<DailyWeatherDataPoint> {
    val calendar = Calendar.getInstance().also {
      it.setTimeInMillis(timestamp)
      it.clearTime()
    }
    val start = calendar.getTimeInMillis()

    calendar.add(Calendar.HOUR_OF_DAY, 24)
    val end = calendar.getTimeInMillis()

    return forecast.daily
      .filter { it.timestampMillis >= start }
      .take(8)
      .let { if (it.firstOrNull()?.timestampMillis?.let { it < end } == true) it else emptyList() }
  }

  fun isMixedPrecipitation(): Boolean {
    val minutely = forecast.minutely
    if (minutely.isEmpty()) return false

    val percentRaining = minutely.count { it.precipitation >= PRECIPITATION_THRESHOLD }.toDouble() / minutely.size.toDouble()
    // Both bounds are inclusive: 6 wet points out of 60 give exactly 0.1 and count as mixed.
    return percentRaining in 0.1..0.9
  }

  fun buildSummary(timestamp: Long): ForecastBundle {
    // The end is midnight two days after the current clock time, not after the timestamp argument.
    val end = Calendar.getInstance().also {
      it.add(Calendar.DAY_OF_YEAR, 2)
      it.clearTime()
    }.getTimeInMillis()

    return ForecastBundle(
      timestamp = timestamp,
      endTime = end,
      frames = buildSlots(timestamp, false),
      hourly = getHourlyInRange(timestamp, end),
      daily = dailyForecast(timestamp),
    )
  }
}
