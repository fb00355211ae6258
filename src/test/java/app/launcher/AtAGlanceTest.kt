/*
 * Robolectric tests of the home screen's glance tile. They cover the clock and date it shows, the
 * clock's tap that opens the alarms, and the battery level. That level's switch leads to the
 * purchase screen, and the level shows only once pro is bought. The tests start home and wait for
 * the tile's views. They then drive the tile through taps, long presses, preference edits, battery
 * broadcasts and the purchase manager's state. Started activities are read from the application's
 * shadow.
 */
package app.launcher

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.AlarmClock
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AtAGlanceTest {

    /**
     * Formats the time by the device's 12/24-hour setting, with no leading zero on the hour.
     */
    private fun clockText(calendar: Calendar): String =
        DateFormat.format(if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm", calendar).toString()

    @Test
    fun theTileShowsTheTimeAndDateAndTheClockOpensTheAlarms() {
        val before = Calendar.getInstance()
        val activity = startHome()
        waitUntil { activity.findViewById<View>(R.id.clock) != null }
        val after = Calendar.getInstance()

        val clock = activity.findViewById<TextView>(R.id.clock)
        // Home may start across a minute boundary, so the clock may show the time read either
        // before or after the start.
        assertTrue(clock.text.toString() in setOf(clockText(before), clockText(after)))
        val date = DateUtils.formatDateTime(context, after.timeInMillis,
            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR)
        assertEquals(date, activity.findViewById<TextView>(R.id.date).text.toString())

        tap(clock)
        // nextStartedActivity takes the intent off the shadow's queue of started activities.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(activity.application).nextStartedActivity.action)
    }

    /** The clickable view that shows [text] (or holds the view that shows it) on the activity's screen. */
    private fun clickableWithText(activity: HomeActivity, text: String, last: Boolean = false): View? {
        // Depth-first search over visible views only; with last, children are tried from the end,
        // so the match found is the last one in the tree's order.
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).let { if (last) it.reversed() else it }
                .firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(activity.window.decorView)
        // Climbs from the matching text to its first clickable ancestor; the result is null when
        // none up to the root is clickable.
        while (view != null && !view.isClickable) view = view.parent as? View
        return view
    }

    @Test
    fun withoutAPurchaseTheBatterySwitchOpensThePurchaseScreen() {
        val activity = startHome()
        waitUntil { activity.findViewById<View>(R.id.clock) != null }
        activity.findViewById<View>(R.id.clock).performLongClick()
        val battery = context.getString(R.string.pref_show_battery)
        assertTrue(waitUntil { clickableWithText(activity, battery) != null })
        clickableWithText(activity, battery)!!.performClick()
        val enable = context.getString(R.string.button_enable)
        assertTrue(waitUntil { clickableWithText(activity, enable, last = true) != null })
        clickableWithText(activity, enable, last = true)!!.performClick()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        waitUntil { shadowOf(activity.application).peekNextStartedActivity() != null }

        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals("dralalio.launcher.purchase.ui.PurchaseProActivity", started?.component?.className)
        // The preference stays off: without pro, Enable only leads to the purchase screen.
        assertFalse(activity.appComponent.preferences.getBoolean("dralalio.launcher.key.SHOW_BATTERY", false))
    }

    /**
     * Sends a discharging battery broadcast with the level over a scale of 200, so level 84 is
     * 42%. It then runs a second of main-looper time.
     */
    private fun reportBattery(level: Int) {
        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        // the status is debounced
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun theBatteryLevelShowsOnlyOnceProIsPurchased() {
        val activity = startHome()
        val component = activity.appComponent
        waitUntil { activity.findViewById<View>(R.id.battery_text) != null }
        // Turns the battery preference on directly, without going through its switch.
        component.preferences.edit().putBoolean("dralalio.launcher.key.SHOW_BATTERY", true).apply()

        reportBattery(84)
        // Turned on but without pro, the level is not visible.
        assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.battery_text).visibility)

        // A one-time pro purchase with no subscription.
        component.purchaseManager.setPurchaseState(PurchaseFlags(hasProIap = true, hasProSub = false,
            autoRenewing = false, hasPending = false, noSubscription = true))
        reportBattery(84)
        waitUntil { activity.findViewById<View>(R.id.battery_text).visibility == View.VISIBLE }
        // 84 out of 200 is 42%, so the tile shows the level as a percentage of the scale, not the
        // raw level.
        assertEquals("42%", activity.findViewById<TextView>(R.id.battery_text).text.toString())
    }
}
