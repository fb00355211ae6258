package dralalio.launcher

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Process
import android.os.SystemClock
import android.os.UserHandle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * What the tests do as the device and the user: install apps as LauncherApps reports them, start HomeActivity
 * through its first start, wait for the launcher's background work, and read and touch what the screen shows.
 */
object LauncherTestSupport {

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Installs [packageName] with one launcher activity labelled [label]. */
    fun installApp(packageName: String, label: String = packageName): LauncherActivityInfo {
        val app = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            enabled = true
        }
        val activity = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.Main"
            nonLocalizedLabel = label
            applicationInfo = app
            enabled = true
            exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = app
            activities = arrayOf(activity)
        })
        // LauncherActivityInfo and its internal holder are hidden from the SDK, so they are built
        // by reflection. Incremental state is left null.
        val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = ReflectionHelpers.callConstructor(internalClass,
            ClassParameter.from(ActivityInfo::class.java, activity),
            ClassParameter.from(Class.forName("android.content.pm.IncrementalStatesInfo"), null),
            ClassParameter.from(UserHandle::class.java, Process.myUserHandle()))
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context), ClassParameter.from(internalClass, internal))
        // The app is added both to the package manager and to LauncherApps, because the launcher
        // reads its app list from LauncherApps.
        shadowOf(context.getSystemService(LauncherApps::class.java)).run {
            addActivity(Process.myUserHandle(), info)
            // notifyPackageAdded lets a launcher that is already running pick the app up through
            // its callback.
            notifyPackageAdded(packageName)
        }
        return info
    }

    /** Logs a launch of [packageName]'s app on each of the [days] days before now (the launch log, Oc, that the usage ranking reads); the app's id. */
    fun launchedOnPastDays(activity: HomeActivity, packageName: String, days: Int): Int {
        val db = activity.appComponent.database.openHelper.writableDatabase
        // The app must already be in the App table (home started and loaded). Otherwise moving to
        // the first row fails and getInt throws.
        val id = db.query("SELECT id FROM App WHERE package_name = '$packageName'").use { it.moveToFirst(); it.getInt(0) }
        for (day in 1..days) {
            // Each app's launches are shifted back by id minutes so that two apps logged on the
            // same day never share a date. For example, id 3 on day 1 gives now minus 1 day and 3
            // minutes.
            db.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) VALUES (?, ?, 0, 0)",
                arrayOf<Any>(System.currentTimeMillis() - day * 86400000L - id * 60000L, id))
        }
        return id
    }

    /** Runs the main looper while the launcher's background work goes on, until [done] or about ten seconds. */
    fun waitUntil(done: () -> Boolean = { false }): Boolean {
        // 100 rounds of 100 ms is about 10 s. On timeout this returns false rather than throwing,
        // so callers that ignore the result just go on. The default done never succeeds and so
        // always waits the full time.
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(100)
        }
        return false
    }

    /** Lets the frames run (the clock moves on) while the list is redrawn, until [done] or about thirty seconds. */
    fun framesUntil(done: () -> Boolean): Boolean {
        // 300 rounds, each moving the looper's clock 20 ms and sleeping 100 ms, is about 30 s of
        // wall time and 6 s of clock time.
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(100)
        }
        return false
    }

    /** Starts HomeActivity (the launcher's boot first) and goes through the first start: home then shows its page. */
    fun startHome(): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val component = activity.appComponent
        // A click before the listener is attached would do nothing, hence this first wait.
        waitUntil { activity.findViewById<View>(R.id.button_positive)?.hasOnClickListeners() == true }
        activity.findViewById<View>(R.id.button_positive).performClick()
        waitUntil { component.preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0) == 1 }
        waitUntil { activity.findViewById<View>(R.id.button_positive) == null }
        return activity
    }

    /** A tap as a finger makes it (down, then up). */
    fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        // Down and up share the point (5, 5), inside any view larger than 5 px. They are 50 ms
        // apart, well under the long-press timeout, so the pair reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        ShadowLooper.idleMainLooper()
    }

    /** A finger flings up on the search button: the search page opens with its toolbar field. */
    fun openSearch(activity: HomeActivity): EditText {
        flingUp(activity)
        val field = activity.findViewById<EditText>(R.id.toolbar_text)
        check(waitUntil { field.isEnabled })
        return field
    }

    /** A finger flings up on the search button. */
    fun flingUp(activity: HomeActivity) {
        val fab = activity.findViewById<View>(R.id.large_fab)
        val t = SystemClock.uptimeMillis()
        // The pointer rises 300 px in 30 ms, fast enough to count as a fling up.
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 400f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5f, 300f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5f, 200f, 0))
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5f, 100f, 0))
    }

    /** The home list. */
    fun homeList(activity: HomeActivity): RecyclerView = activity.findViewById(R.id.recycler_view)

    /** The texts of the visible text views under [view], in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view that reacts to taps and shows [text] (an option of a dialog over home). */
    fun clickable(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        // Children are searched first, so the innermost clickable view that shows the text wins
        // over its containers.
        val inner = if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { clickable(view.getChildAt(it), text) } else null
        return inner ?: view.takeIf { it.hasOnClickListeners() && text in texts(it) }
    }

    /** The row of the home list that shows [text]. */
    fun rowWithText(activity: HomeActivity, text: String): View? {
        val list = homeList(activity)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
    }
}
