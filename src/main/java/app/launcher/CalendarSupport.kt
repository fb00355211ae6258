package app.launcher

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.format.Time
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import java.util.Calendar
import kotlinx.coroutines.delay

/** Selection dialog callback type: the selection changed. */
const val CALLBACK_SELECTION_CHANGED = 1

/** Selection dialog callback type: the selection was confirmed. */
const val CALLBACK_OK = 2

/**
 * An event as the at-a-glance tile reads it: no title or details are needed, only when it takes
 * place (the tile shows that something is on, the agenda has the rest).
 */
class SimpleCalendarEvent(
    id: Long,
    beginMillis: Long,
    endMillis: Long,
    startDay: Int,
    endDay: Int,
    allDay: Boolean,
    firstDayOfWeek: Int,
    title: String = ""
) : CalendarEvent(id, title, beginMillis, endMillis, startDay, endDay, allDay, firstDayOfWeek)

/**
 * The colour an event is drawn in: the calendar's own [color], or the accent colour when the
 * calendar has none; a colour too light to stand on the dialog background is darkened.
 */
class CalendarColor(context: Context, color: Int) {
    /**
     * A colour of 0 means the calendar has none of its own, so it takes the accent colour.
     */
    val value: Int = when (color) {
        0 -> ContextColors.getColor(context, R.color.niagara_mid_blue)
        else -> if (ColorUtils.calculateLuminance(color) > 0.9) {
            // A luminance over 0.9 (near white) is mixed 20% toward black, so white becomes
            // #FFCCCCCC.
            ColorUtils.blendARGB(color, 0xFF000000.toInt(), 0.2f)
        } else {
            color
        }
    }
}

/** Binds one event row of the agenda preview (title, details, calendar colour) to [view]. */
class EventHolder(private val view: View) {
    private val titleView: TextView = view.findViewById(R.id.header_text_view)
    private val subtitleView: TextView = view.findViewById(R.id.content_text_view)
    private val iconView: ImageView = view.findViewById(R.id.icon_image_view)

    fun bind(item: CalendarAdapter.EventItem) {
        titleView.text = item.title
        val details = item.details
        // When empty, the details line is GONE rather than INVISIBLE, so a title-only row keeps no
        // space for it.
        if (!details.isNullOrEmpty()) {
            subtitleView.visibility = View.VISIBLE
            subtitleView.text = details
        } else {
            subtitleView.visibility = View.GONE
        }
        val color = CalendarColor(view.context, item.color).value
        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color))
        view.setOnClickListener { item.openEvent(it.context, it) }
    }
}

/** A dialog button that only closes the dialog. */
object DialogHandler : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        dialog.dismiss()
    }
}

/** The Julian day number of the calendar's date, as the calendar provider counts days. */
@Suppress("DEPRECATION")
fun julianDay(calendar: Calendar): Int {
    // The offset is taken at that instant, so daylight saving is counted. getJulianDay wants
    // seconds, for example 7200 for UTC+2.
    val offsetSeconds = calendar.timeZone.getOffset(calendar.timeInMillis) / 1000L
    return Time.getJulianDay(calendar.timeInMillis, offsetSeconds)
}

/** Shows the two preview events one after the other. */
suspend fun animatePreview(event1: View, event2: View) {
    // Waits 300 ms before the first fade, then starts the second 200 ms after the call for the
    // first.
    delay(300)
    ViewAnimations.fadeInSlideUp(event1, 600L)
    delay(200)
    ViewAnimations.fadeInSlideUp(event2, 600L)
}

/** Flags for starting another app's activity from the launcher. */
fun Intent.addLaunchFlags(): Intent = addTaskFlags()

/** The view's bounds in screen coordinates. */
fun View.getBoundsOnScreen(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    // Rect's right and bottom are exclusive, so left plus width is the edge.
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}

/** The view's bounds in screen coordinates. */
fun View.getOnScreenBounds(): Rect = getBoundsOnScreen()

/** The colour the theme of [context] gives to [attr]. */
fun getAttributeColor(context: Context, attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    // An attribute that points at a colour resource is loaded by its id; a literal colour sits in
    // data.
    return if (value.resourceId != 0) ContextColors.getColor(context, value.resourceId) else value.data
}

/** Tints the drawable with [color]. */
fun Drawable.tint(color: Int) {
    // mutate first, so the tint does not reach other drawables that share the same constant state.
    mutate().setTint(color)
}

/** Tells that no app can open what was asked. */
fun ErrorReporter.showActivityNotFound(context: Context) = showAppNotAvailable(context)

/** The time, relative to now, as the formatter words it now. */
val dralalio.launcher.notification.RelativeTimeFormatter.currentText: CharSequence
    get() = getCurrentText()

/** Sets the calendar to the start of its day. */
fun clearTime(calendar: Calendar) = calendar.clearTime()

/** Opens [uri] in the app that shows it (the calendar, for a calendar time), revealed from [limitRect]. */
fun dralalio.launcher.core.AppComponent.startActivity(uri: android.net.Uri, limitRect: Rect? = null) {
    val intent = Intent(Intent.ACTION_VIEW, uri).addLaunchFlags()
    // The bounds let the opened app animate from the tapped area; null gives no origin.
    intent.sourceBounds = limitRect
    try {
        context.startActivity(intent)
    } catch (e: android.content.ActivityNotFoundException) {
        // When no app handles the uri, the user is told instead of the launcher crashing.
        ErrorReporter.showAppNotAvailable(context)
    }
}
