package app.launcher

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Instances
import android.provider.Settings
import android.text.format.Time
import android.view.View
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.clickable
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarTest {

    /** The device's calendar: the instances of the events of [rows] that overlap the range asked. */
    class CalendarStandIn : ContentProvider() {
        val rows = mutableListOf<Map<String, Any?>>()

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val cursor = MatrixCursor(projection)
            val segments = uri.pathSegments
            val begin = segments[segments.size - 2].toLong()
            val end = segments[segments.size - 1].toLong()
            rows.filter { (it[Instances.BEGIN] as Long) < end && (it[Instances.END] as Long) > begin }
                .forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
            return cursor
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    private lateinit var calendar: CalendarStandIn
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    private fun julianDay(time: Long) = Time.getJulianDay(time, TimeZone.getDefault().getOffset(time) / 1000L)

    private fun addEvent(id: Long, title: String, begin: Long, end: Long) {
        calendar.rows.add(mapOf(Instances.EVENT_ID to id, Instances.TITLE to title, Instances.BEGIN to begin,
            Instances.END to end, Instances.START_DAY to julianDay(begin), Instances.END_DAY to julianDay(end),
            Instances.ALL_DAY to 0, Instances.CALENDAR_ID to 1L, Instances.EVENT_LOCATION to "",
            Instances.DISPLAY_COLOR to 0xff3366ff.toInt()))
    }

    @Before
    fun setUp() {
        calendar = Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
        addEvent(3, "Lunch", now + 3 * hour, now + 4 * hour)
        addEvent(1, "Trip", now + hour, now + 26 * hour)
        addEvent(2, "Call", now + 2 * hour, now + 2 * hour + hour / 2)
    }

    private fun purchasePro(activity: HomeActivity) = activity.appComponent.purchaseManager.setPurchaseState(
        PurchaseFlags(hasProIap = true, hasProSub = false, autoRenewing = false, hasPending = false, noSubscription = true))

    private fun screenTexts(activity: HomeActivity) = texts(activity.window.decorView)

    private fun tileEvent(activity: HomeActivity): String? =
        activity.findViewById<TextView>(R.id.event_text_primary)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Taps the dialog's [button]: the app asks for the calendar, and the user allows it (or denies it for good). */
    private fun allowTheCalendarFrom(activity: HomeActivity, button: Int, allowed: Boolean = true) {
        assertTrue(waitUntil { clickable(activity.window.decorView, context.getString(button)) != null })
        clickable(activity.window.decorView, context.getString(button))!!.performClick()
        waitUntil()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), request.requestedPermissions.toList())
        if (allowed) shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_CALENDAR)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    /** Starts home with the events on, pro bought or not, and the calendar not yet allowed: the tile shows no event. */
    private fun startHomeWithTheEventsOn(pro: Boolean): HomeActivity {
        val activity = startHome()
        if (pro) purchasePro(activity)
        activity.appComponent.preferences.edit().putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true).apply()
        waitUntil { activity.findViewById<View>(R.id.agenda_container) != null }
        assertEquals(null, tileEvent(activity))
        return activity
    }

    @Test
    fun theNextEventShowsOnHomeAndTheAgendaListsTheDaysEventsInTimeOrder() {
        val activity = startHomeWithTheEventsOn(pro = true)

        // no calendar access yet: the preview asks for it; once allowed, it closes and the tile shows the next event
        tap(activity.findViewById(R.id.agenda_container))
        assertTrue(waitUntil { context.getString(R.string.calendar_preview_event_movie_night) in screenTexts(activity) })
        allowTheCalendarFrom(activity, R.string.button_okay)
        assertTrue(waitUntil { tileEvent(activity) == "Trip" })
        assertTrue(waitUntil { !activity.appComponent.dialogManager.isShowing() })

        tap(activity.findViewById(R.id.agenda_container))
        assertTrue(waitUntil { "Lunch" in screenTexts(activity) })
        assertEquals(listOf("Call", "Lunch"), screenTexts(activity).filter { it == "Call" || it == "Lunch" })
    }

    @Test
    fun buyingProAfterTheAgendaPreviewShowsTheNextEventOnHome() {
        val activity = startHomeWithTheEventsOn(pro = false)

        tap(activity.findViewById(R.id.agenda_container))
        // without a purchase, the agenda's preview with its sample events, not the calendar's own; its Okay asks
        // for the calendar, then opens the pro screen
        assertTrue(waitUntil { context.getString(R.string.calendar_preview_event_movie_night) in screenTexts(activity) })
        assertTrue("Lunch" !in screenTexts(activity))
        allowTheCalendarFrom(activity, R.string.button_okay)
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // pro is bought while home runs: the tile shows the next event
        purchasePro(activity)
        assertTrue(waitUntil { tileEvent(activity) == "Trip" })
    }

    @Test
    fun afterBuyingProTheHomeCardTurnsTheEventsOn() {
        val activity = startHome()
        purchasePro(activity)
        // the card that offers the events on home opens their dialog; Enable asks for the calendar and turns them on
        assertTrue(waitUntil { clickable(activity.window.decorView, context.getString(R.string.button_more)) != null })
        clickable(activity.window.decorView, context.getString(R.string.button_more))!!.performClick()
        allowTheCalendarFrom(activity, R.string.button_enable)
        assertTrue(waitUntil { tileEvent(activity) == "Trip" })
    }

    @Test
    fun theCalendarAllowedInTheSystemSettingsShowsOnTheTileAtTheNextMinute() {
        val activity = startHomeWithTheEventsOn(pro = true)

        // denied for good: the dialog that explains it asks once more, then opens the app's system settings
        tap(activity.findViewById(R.id.agenda_container))
        allowTheCalendarFrom(activity, R.string.button_okay, allowed = false)
        allowTheCalendarFrom(activity, R.string.button_grant_permission, allowed = false)
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })

        // allowed there: the tile shows the next event once the clock ticks
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_CALENDAR)
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        assertTrue(waitUntil { tileEvent(activity) == "Trip" })
    }
}
