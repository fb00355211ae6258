package app.launcher

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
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
import org.junit.After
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
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * Each test gets a new instance, so `now`, `zone` and the provider's rows start fresh every time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarTest {

    /** The device's calendar: the instances of the events of [rows] that overlap the range asked, as selected and sorted. */
    class CalendarStandIn : ContentProvider() {
        val rows = mutableListOf<ContentValues>()

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val db = SQLiteDatabase.create(null)
            // The columns have no types. selfAttendeeStatus defaults to 0 because addEvent never
            // sets it.
            db.execSQL("CREATE TABLE Instances (event_id, title, begin, end, startDay, endDay, allDay, calendar_id, " +
                "eventLocation, displayColor, selfAttendeeStatus DEFAULT 0)")
            rows.forEach { db.insert("Instances", null, it) }
            val segments = uri.pathSegments
            // An Instances URI ends in .../begin/end, so the last segment is the range's end and
            // the one before it is its start. An event overlaps when it begins before the end and
            // ends after the start: with range 100..200, an event 150..250 matches and one
            // 200..300 does not.
            val overlaps = "begin < ${segments[segments.size - 1]} AND end > ${segments[segments.size - 2]}"
            // The caller's selection goes in parentheses so that an OR inside it cannot escape the
            // overlap test.
            return db.query("Instances", projection, selection?.let { "$overlaps AND ($it)" } ?: overlaps,
                selectionArgs, null, null, sortOrder)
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

    /**
     * Julian days are counted in the default zone, so they follow the zone setUp installs.
     * getOffset gives milliseconds and getJulianDay takes seconds.
     */
    private fun julianDay(time: Long) = Time.getJulianDay(time, TimeZone.getDefault().getOffset(time) / 1000L)

    private fun addEvent(id: Long, title: String, begin: Long, end: Long) {
        calendar.rows.add(ContentValues().apply {
            put(Instances.EVENT_ID, id); put(Instances.TITLE, title); put(Instances.BEGIN, begin); put(Instances.END, end)
            put(Instances.START_DAY, julianDay(begin)); put(Instances.END_DAY, julianDay(end)); put(Instances.ALL_DAY, 0)
            put(Instances.CALENDAR_ID, 1L); put(Instances.EVENT_LOCATION, ""); put(Instances.DISPLAY_COLOR, 0xff3366ff.toInt())
        })
    }

    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown restores
     * the zone the run started with.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // the device's clock shows nine in the morning: Call and Lunch start and end today, the trip ends tomorrow
        val offset = Math.floorMod(9 * hour - now, 24 * hour).let { if (it > 12 * hour) it - 24 * hour else it }
        // Must come before addEvent, since julianDay reads the default zone.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Morning"))
        calendar = Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
        // Rows go in neither time nor id order, so the agenda's time order can only come from the
        // query's sortOrder.
        addEvent(3, "Lunch", now + 3 * hour, now + 4 * hour)
        addEvent(1, "Trip", now + hour, now + 26 * hour)
        addEvent(2, "Call", now + 2 * hour, now + 2 * hour + hour / 2)
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    private fun purchasePro(activity: HomeActivity) = activity.appComponent.purchaseManager.setPurchaseState(
        PurchaseFlags(hasProIap = true, hasProSub = false, autoRenewing = false, hasPending = false, noSubscription = true))

    private fun screenTexts(activity: HomeActivity) = texts(activity.window.decorView)

    private fun tileEvent(activity: HomeActivity): String? =
        activity.findViewById<TextView>(R.id.event_text_primary)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Taps the dialog's [button]: the app asks for the calendar, and the user allows it (or denies it for good). */
    private fun allowTheCalendarFrom(activity: HomeActivity, button: Int, allowed: Boolean = true) {
        // Asserting the wait makes a missing button fail here instead of in the `!!` below.
        assertTrue(waitUntil { clickable(activity.window.decorView, context.getString(button)) != null })
        clickable(activity.window.decorView, context.getString(button))!!.performClick()
        // Lets the click's permission request run before the shadow is read.
        waitUntil()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), request.requestedPermissions.toList())
        // Granted before the result is delivered, so a permission check the app makes in the
        // callback already sees it.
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

        // no calendar access yet: the preview asks for it; once allowed, it closes and the tile shows the day's next event
        tap(activity.findViewById(R.id.agenda_container))
        assertTrue(waitUntil { context.getString(R.string.calendar_preview_event_movie_night) in screenTexts(activity) })
        allowTheCalendarFrom(activity, R.string.button_okay)
        assertTrue(waitUntil { tileEvent(activity) == "Call" })
        assertTrue(waitUntil { !activity.appComponent.dialogManager.isShowing() })

        tap(activity.findViewById(R.id.agenda_container))
        assertTrue(waitUntil { "Lunch" in screenTexts(activity) })
        // (below the tile's Call)
        assertEquals(listOf("Call", "Lunch"), screenTexts(activity).filter { it == "Call" || it == "Lunch" }.takeLast(2))
    }

    @Test
    fun buyingProAfterTheAgendaPreviewShowsTheNextEventOnHome() {
        val activity = startHomeWithTheEventsOn(pro = false)

        tap(activity.findViewById(R.id.agenda_container))
        // without a purchase, the agenda's preview with its sample events, not the calendar's own; its Okay asks
        // for the calendar, then opens the pro screen
        assertTrue(waitUntil { context.getString(R.string.calendar_preview_event_movie_night) in screenTexts(activity) })
        // Lunch is a real calendar event, so its absence shows the preview used sample events
        // only.
        assertTrue("Lunch" !in screenTexts(activity))
        allowTheCalendarFrom(activity, R.string.button_okay)
        // peek leaves the intent queued for nextStartedActivity below to consume.
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // pro is bought while home runs: the tile shows the next event
        purchasePro(activity)
        assertTrue(waitUntil { tileEvent(activity) == "Call" })
    }

    @Test
    fun afterBuyingProTheHomeCardTurnsTheEventsOn() {
        val activity = startHome()
        purchasePro(activity)
        // the card that offers the events on home opens their dialog; Enable asks for the calendar and turns them on
        assertTrue(waitUntil { clickable(activity.window.decorView, context.getString(R.string.button_more)) != null })
        clickable(activity.window.decorView, context.getString(R.string.button_more))!!.performClick()
        allowTheCalendarFrom(activity, R.string.button_enable)
        assertTrue(waitUntil { tileEvent(activity) == "Call" })
    }

    @Test
    fun theCalendarAllowedInTheSystemSettingsShowsOnTheTileAtTheNextMinute() {
        val activity = startHomeWithTheEventsOn(pro = true)

        // denied for good: the dialog that explains it asks once more, then opens the app's system settings
        tap(activity.findViewById(R.id.agenda_container))
        allowTheCalendarFrom(activity, R.string.button_okay, allowed = false)
        // The second denial goes through the explaining dialog's own button. Only after it does
        // the app open its system settings.
        allowTheCalendarFrom(activity, R.string.button_grant_permission, allowed = false)
        assertTrue(waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })

        // allowed there, with only the trip (a multi-day event) left: the tile shows it once the clock ticks
        calendar.rows.removeAll { it.getAsString(Instances.TITLE) != "Trip" }
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_CALENDAR)
        // The minute tick is what makes home read the calendar again here.
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        assertTrue(waitUntil { tileEvent(activity) == "Trip" })
    }
}
