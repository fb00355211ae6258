/*
 * Robolectric tests of the launcher's shortcuts: published dynamic shortcuts get stored and listed
 * in an app's popup, where a tap starts one; pin requests are confirmed or cancelled; shortcuts
 * come from an app's ACTION_CREATE_SHORTCUT activity; and stale ones are dropped after an upgrade.
 * A LauncherApps shadow records started shortcuts in a static list, while ShadowLauncherApps keeps
 * the published shortcuts in static state. Both, and the posted notifications, are cleared after
 * every test. Database reads go through offMain, and most checks wrap their condition in
 * waitUntil.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.app.Activity
import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherActivityInfo
import android.net.Uri
import android.os.Process
import android.app.Application
import android.view.ViewGroup
import dralalio.launcher.dialog.DialogDismissView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.SettingsTestSupport.clickRow
import dralalio.launcher.settings.SettingsTestSupport.settingsIntent
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers.ClassParameter
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo as SystemShortcut
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.view.View
import dralalio.launcher.LauncherTestSupport.clickable
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.notification.PostedNotifications
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class, ShortcutsTest.StartingLauncherApps::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutsTest {

    /** LauncherApps as the system's: it also starts a published shortcut (Robolectric's refuses to). */
    @Implements(LauncherApps::class)
    class StartingLauncherApps : ShadowLauncherApps() {
        /**
         * Instead of launching anything, appends "package/id", e.g. "com.example.chat/compose", so
         * a test can see which shortcut a tap chose.
         */
        @Implementation
        override fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?,
                                   startActivityOptions: Bundle?, user: UserHandle) {
            started += "$packageName/$shortcutId"
        }

        companion object {
            /**
             * Lives in the companion, so the shadow instance Robolectric creates and the test read
             * the same list; disconnect() empties it after each test.
             */
            val started = ArrayList<String>()
        }
    }

    private val system = PostedNotifications()

    @After
    fun disconnect() {
        // Ends the notification connection this test's PostedNotifications set up, so the next
        // test starts without it.
        system.disconnect()
        StartingLauncherApps.started.clear()
        // the shadow's state is static: the apps, shortcuts and callbacks of this test go with it
        ShadowLauncherApps.reset()
    }

    /**
     * Looked up on every access rather than held in a field, so it always wraps whichever
     * LauncherApps the context returns at that moment.
     */
    private val launcherApps get() = shadowOf(context.getSystemService(LauncherApps::class.java))

    /** A shortcut the app [pkg] publishes for its main activity, with the system's [flags]. */
    private fun shortcut(pkg: String, id: String, label: String, flags: Int = FLAG_DYNAMIC): SystemShortcut {
        // The builder takes the package from this context, so the shortcut belongs to pkg rather
        // than to the test's own package.
        val appContext = object : ContextWrapper(context) {
            override fun getPackageName() = pkg
        }
        // The flags are set through the hidden addFlags by reflection: FLAG_DYNAMIC (1) by
        // default, FLAG_PINNED (2) for a pinned one, and 0 for neither.
        return SystemShortcut.Builder(appContext, id)
            .setShortLabel(label)
            .setActivity(ComponentName(pkg, "$pkg.Main"))
            .setIntent(Intent(Intent.ACTION_VIEW).setPackage(pkg))
            .build()
            .also { ReflectionHelpers.callInstanceMethod<Any>(it, "addFlags",
                ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, flags)) }
    }

    @Test
    fun theAppsPopupListsItsNotificationsAndPublishedShortcutsAndATapStartsOne() {
        installApp("com.example.chat", "Chat")
        val activity = system.openAllAppsWithDots()
        system.connectListener()
        system.post("com.example.chat", 7, "Anna", "Dinner tonight?")
        assertTrue("home shows ${texts(homeList(activity))}", waitUntil { rowWithText(activity, "Anna") != null })
        // the launcher is the default home app; the app publishes a shortcut, which the launcher stores
        launcherApps.setHasShortcutHostPermission(true)
        // Only after the host permission is granted does the shadow hand this shortcut on to the
        // launcher.
        launcherApps.addDynamicShortcut(shortcut("com.example.chat", "compose", "New message"))
        val dao = activity.appComponent.database.shortcutDao()
        // Reads the database through offMain, so the query never runs on the test's main thread.
        assertTrue(waitUntil { offMain { dao.getAll() }.any { it.title == "New message" } })
        // the list, drawn again with it, keeps the message's row
        assertTrue(waitUntil { rowWithText(activity, "Anna") != null })

        // The row's expand button opens the reply dialog, whose actionList holds both the
        // shortcuts and the notification's text.
        rowWithText(activity, "Anna")!!.findViewById<View>(R.id.expand_button).performClick()
        val popup = activity.getReplyDialog()
        assertTrue("popup shows ${texts(popup.rootView)}",
            waitUntil { texts(popup.actionList).containsAll(listOf("New message")) &&
                texts(popup.actionList).any { "Dinner tonight?" in it } })

        val list = popup.actionList
        // Picks the first child of the action list whose texts contain the label; first() throws
        // if the shortcut row is missing.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "New message" in texts(it) }
        row.performClick()
        assertTrue(waitUntil { StartingLauncherApps.started.isNotEmpty() })
        // An exact list, so a second start or a wrong id fails, not just an empty one.
        assertEquals(listOf("com.example.chat/compose"), StartingLauncherApps.started)
    }


    /** The pin request the system hands the launcher for [shortcut]: accepting it pins the shortcut. */
    private class SystemPinRequest(private val shortcut: SystemShortcut, private val valid: Boolean = true,
                                   private val pin: () -> Unit) : IPinItemRequest.Stub() {
        /**
         * Counts calls to accept(); the tests expect 1 after confirming, and 0 after a cancel or
         * an invalid request.
         */
        var accepted = 0
        override fun isValid() = valid
        /**
         * Stands in for the system: pin() publishes the pinned copy that the launcher then sees,
         * and true reports success.
         */
        override fun accept(options: Bundle?): Boolean {
            accepted++
            pin()
            return true
        }
        override fun getShortcutInfo() = shortcut
        override fun getAppWidgetProviderInfo(): AppWidgetProviderInfo? = null
        override fun getExtras(): Bundle? = null
    }

    /**
     * Starts AddItemActivity with the intent the system sends for a shortcut pin, wrapping the
     * stub as a REQUEST_TYPE_SHORTCUT PinItemRequest; setup() takes the activity through create,
     * start and resume.
     */
    private fun confirmPin(request: SystemPinRequest) = Robolectric.buildActivity(AddItemActivity::class.java,
        Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
            .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                LauncherApps.PinItemRequest(request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)))
        .setup().get()

    @Test
    fun aPinRequestConfirmedAddsTheShortcutToHomeAndCancelledAddsNothing() {
        installApp("com.example.chat", "Chat")
        val home = system.openAllAppsWithDots()
        launcherApps.setHasShortcutHostPermission(true)

        // The offered shortcut carries no flags; only accepting publishes a FLAG_PINNED copy with
        // the same id, which is what puts "Anna" on home.
        val anna = SystemPinRequest(shortcut("com.example.chat", "anna", "Anna", 0)) {
            launcherApps.addDynamicShortcut(shortcut("com.example.chat", "anna", "Anna", FLAG_PINNED))
        }
        val confirm = confirmPin(anna)
        confirm.findViewById<View>(R.id.button_positive).performClick()
        assertEquals(1, anna.accepted)
        assertTrue("home shows ${texts(homeList(home))}", waitUntil { rowWithText(home, "Anna") != null })

        val bob = SystemPinRequest(shortcut("com.example.chat", "bob", "Bob", 0)) {
            launcherApps.addDynamicShortcut(shortcut("com.example.chat", "bob", "Bob", FLAG_PINNED))
        }
        val cancel = confirmPin(bob)
        cancel.findViewById<View>(R.id.button_negative).performClick()
        // Cancelling closes the screen without calling accept, which the next checks confirm.
        assertTrue(cancel.isFinishing)
        waitUntil()
        assertEquals(0, bob.accepted)
        assertNull(rowWithText(home, "Bob"))

        // another icon shape: the pinned shortcut is drawn again, and its one row keeps the new icon
        val dao = home.appComponent.database.shortcutDao()
        // single() holds because only Anna was pinned; Bob's request never published anything.
        val before = offMain { dao.getAll() }.single().bitmap
        val component = home.appComponent
        component.iconManager.showIconDialog(component)
        assertTrue(waitUntil { clickable(home.window.decorView, "Circle") != null })
        clickable(home.window.decorView, "Circle")!!.performClick()
        // One row with a different bitmap shows the shortcut was redrawn in place, not added
        // again.
        assertTrue(waitUntil { offMain { dao.getAll() }.let { it.size == 1 && !it[0].bitmap.contentEquals(before) } })
    }

    @Test
    fun aPinRequestThatTurnedInvalidIsNotAcceptedAndTheScreenCloses() {
        installApp("com.example.chat", "Chat")
        // valid = false, and the pin action does nothing, so only the screen's reaction to an
        // invalid request is tested.
        val gone = SystemPinRequest(shortcut("com.example.chat", "old", "Old chat", 0), valid = false) {}
        val confirm = confirmPin(gone)
        confirm.findViewById<View>(R.id.button_positive).performClick()
        assertEquals(0, gone.accepted)
        assertTrue(confirm.isFinishing)
    }

    /** An app's shortcut-creating activity (ACTION_CREATE_SHORTCUT), as LauncherApps lists it. */
    private fun addShortcutConfigActivity(pkg: String, name: String, label: String) {
        val app = ApplicationInfo().apply { packageName = pkg; enabled = true }
        val activity = ActivityInfo().apply {
            packageName = pkg
            this.name = name
            nonLocalizedLabel = label
            applicationInfo = app
            enabled = true
            exported = true
        }
        // LauncherActivityInfo has no public constructor, so it is built by reflection from the
        // hidden LauncherActivityInfoInternal, with null incremental state and the test's own
        // user.
        val internalClass = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = ReflectionHelpers.callConstructor(internalClass,
            ClassParameter.from(ActivityInfo::class.java, activity),
            ClassParameter.from(Class.forName("android.content.pm.IncrementalStatesInfo"), null),
            ClassParameter.from(UserHandle::class.java, Process.myUserHandle()))
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context), ClassParameter.from(internalClass, internal))
        launcherApps.addShortcutConfigActivity(Process.myUserHandle(), info)
    }

    /** Opens Settings -> Features -> Add shortcut from home; the settings close and home shows the screen. */
    private fun openAddShortcutScreen(home: HomeActivity) {
        // Clicks "Features" and then "Add shortcut" in that order; the settings must finish after
        // the second click.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent(home)).setup()
        waitUntil()
        for (title in listOf("Features", "Add shortcut")) clickRow(settings.get(), title)
        assertTrue(settings.get().isFinishing)
        // The finished settings activity is taken through pause, stop and destroy, and home is
        // then resumed through instrumentation, so home ends up in front.
        settings.pause().stop().destroy()
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home)
        waitUntil()
    }

    @Test
    fun aShortcutMadeOnTheAddShortcutScreenIsStoredAndShownOnHome() {
        installApp("com.example.notes", "Notes")
        addShortcutConfigActivity("com.example.notes", "com.example.notes.NewNote", "New note")
        val home = startHome()
        openAddShortcutScreen(home)
        assertTrue("home shows ${texts(homeList(home))}", waitUntil { rowWithText(home, "New note") != null })

        // a tap starts the app's shortcut-creating activity; it answers with its shortcut
        rowWithText(home, "New note")!!.performClick()
        waitUntil()
        // The tap should start the app's creating activity for a result; the reply below carries
        // the legacy EXTRA_SHORTCUT_INTENT and EXTRA_SHORTCUT_NAME.
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, started.intent.action)
        assertEquals(ComponentName("com.example.notes", "com.example.notes.NewNote"), started.intent.component)
        val made = Intent(Intent.ACTION_VIEW, Uri.parse("notes://new")).setPackage("com.example.notes")
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, Intent()
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, made)
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Groceries"))

        val dao = home.appComponent.database.shortcutDao()
        assertTrue(waitUntil { offMain { dao.getAll() }.any { it.title == "Groceries" } })
        val stored = offMain { dao.getAll() }.single { it.title == "Groceries" }
        assertEquals(1, stored.type)
        // The stored intentUri parses back to the intent the app returned, with its data and
        // package intact.
        val launched = Intent.parseUri(stored.intentUri, 0)
        assertEquals("notes://new", launched.dataString)
        assertEquals("com.example.notes", launched.`package`)
        // back on home, the list of all apps shows it
        @Suppress("DEPRECATION") home.onBackPressed()
        waitUntil()
        // The large FAB opens the list of all apps, where the new shortcut has to appear by its
        // name.
        tap(home.findViewById(R.id.large_fab))
        assertTrue("home shows ${texts(homeList(home))}", waitUntil { rowWithText(home, "Groceries") != null })
        // its options remove it, once the removal is confirmed
        assertTrue(rowWithText(home, "Groceries")!!.performLongClick())
        val remove = home.getString(R.string.app_options_shortcut_remove)
        assertTrue(waitUntil { clickable(home.findViewById(R.id.root_view), remove) != null })
        clickable(home.findViewById(R.id.root_view), remove)!!.performClick()
        val okay = home.getString(R.string.button_okay)
        assertTrue(waitUntil { clickable(home.findViewById(R.id.root_view), okay) != null })
        clickable(home.findViewById(R.id.root_view), okay)!!.performClick()
        assertTrue(waitUntil { offMain { dao.getAll() }.none { it.title == "Groceries" } })
        // the sheets are gone from home
        val root = home.findViewById<ViewGroup>(R.id.root_view)
        // No DialogDismissView may be left among the root's children once the removal is
        // confirmed.
        assertTrue(waitUntil { (0 until root.childCount).none { root.getChildAt(it) is DialogDismissView } })
    }

    @Test
    fun shortcutsPublishedBeforeTheLaunchersFirstStartAreStored() {
        installApp("com.example.chat", "Chat")
        launcherApps.setHasShortcutHostPermission(true)
        // Published before startHome(), so the launcher can only learn of it from what the system
        // already holds when it starts.
        launcherApps.addDynamicShortcut(shortcut("com.example.chat", "compose", "New message"))
        val dao = startHome().appComponent.database.shortcutDao()
        assertTrue(waitUntil { offMain { dao.getAll() }.any { it.title == "New message" } })
    }

    /** The shortcuts the system holds, as the shadow keeps them. */
    private val systemShortcuts get() = ReflectionHelpers.getStaticField<MutableList<SystemShortcut>>(ShadowLauncherApps::class.java, "shortcuts")

    /** The launcher stops and starts again, as after the system restarted it. */
    private fun restart(home: HomeActivity): HomeActivity {
        // The activity finishes and the Application is terminated before a fresh HomeActivity is
        // built, so start-up runs again.
        home.finish()
        (context as Application).onTerminate()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    @Test
    fun anUpgradeFromAnOldVersionDropsTheStoredShortcutsTheAppsNoLongerHave() {
        installApp("com.example.chat", "Chat")
        launcherApps.setHasShortcutHostPermission(true)
        launcherApps.addDynamicShortcut(shortcut("com.example.chat", "compose", "New message"))
        launcherApps.addDynamicShortcut(shortcut("com.example.chat", "call", "Call Anna"))
        val home = startHome()
        val dao = home.appComponent.database.shortcutDao()
        assertTrue(waitUntil { offMain { dao.getAll() }.size == 2 })

        // the app no longer has "call"; the launcher was updated from version 280
        systemShortcuts.removeIf { it.id == "call" }
        // commit() writes the old version synchronously, before the restart reads it.
        home.appComponent.preferences.edit().putInt("dralalio.launcher.key.VERSION_NAME", 280).commit()
        val again = restart(home)
        // The database is checked only once the stored version reads 453, and then just "New
        // message" may be left.
        assertTrue(waitUntil { again.appComponent.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0) == 453 })
        assertTrue(waitUntil { offMain { dao.getAll() }.map { it.title } == listOf("New message") })
    }

    /** Reads the database as the launcher does, off the main thread. */
    private fun <T> offMain(read: () -> T): T {
        // Runs read on a new thread and joins it; runCatching carries any exception back, and
        // getOrThrow rethrows it here.
        var result: Result<T>? = null
        Thread { result = runCatching(read) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    private companion object {
        const val FLAG_DYNAMIC = 1
        const val FLAG_PINNED = 2
    }
}
