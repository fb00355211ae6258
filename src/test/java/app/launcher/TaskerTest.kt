/*
 * Drives the launcher's plug-in entry points for an automation app under Robolectric. Each test
 * starts home through its first start, installs the automation app's package until the integration
 * reports it, and stops home as if it were in the back. It then opens the plug-in's edit as an
 * intent aimed at HomeActivity. The tests check three things: the result bundle the edit returns,
 * what the fire broadcast does to home's list, and the refusals for an unpurchased state or a
 * bundle that contradicts the opened entry. The helpers walk the view tree to find list rows by
 * label and to find the profile dialog's list.
 */
package app.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.homeList
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Tasker / Locale plug-in (contextual profiles): its edit opens the profile editor, its fire applies it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskerTest {

    /**
     * The action of the plug-in's edit intent; the setting's bundle travels under extraBundle both
     * ways, in as the stored setting and out in the result intent.
     */
    private val editSetting = "com.twofortyfouram.locale.intent.action.EDIT_SETTING"
    private val extraBundle = "com.twofortyfouram.locale.intent.extra.BUNDLE"

    /** Home through its first start (as startHome), kept with its controller so it can be sent to the back. */
    private fun startHomeController(): ActivityController<HomeActivity> {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        // The first-start dialog is polled: its positive button must have a listener before the
        // click, the boot state preference must reach 1, and the button must be gone, so callers
        // get a home past its first start.
        waitUntil { activity.findViewById<View>(R.id.button_positive)?.hasOnClickListeners() == true }
        activity.findViewById<View>(R.id.button_positive).performClick()
        waitUntil { activity.appComponent.preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0) == 1 }
        waitUntil { activity.findViewById<View>(R.id.button_positive) == null }
        // The controller is returned, not the activity, so tests can pause and stop the same
        // instance and later restart and resume it.
        return controller
    }

    /** The automation app opens the plug-in's "enable profile" edit (the alias), with the bundle of its setting. */
    private fun openEnableEdit(bundle: Bundle?): HomeActivity {
        // The intent already names the alias as its component, and HomeActivity is built from it,
        // so the activity sees the alias class as the one that was opened.
        val intent = Intent(editSetting).setClassName(context, "dralalio.launcher.contextual.tasker.EnableProfileEditActivity")
        // A null bundle stands for an edit with no stored setting; the second and third tests use
        // it.
        if (bundle != null) intent.putExtra(extraBundle, bundle)
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    }

    /**
     * installApp gives each package a launcher activity named "<package>.Main", which is the form
     * of the component strings in the bundle.
     */
    private val maps = "com.example.maps"
    private val notes = "com.example.notes"

    /** The row of [activity]'s list that shows the app labelled [label] (its model label may be in lower case). */
    private fun appRow(activity: HomeActivity, label: String): View? {
        val list = homeList(activity)
        // Only rows currently attached to the RecyclerView are searched, so a row scrolled out of
        // view counts as absent; labels match ignoring case.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { row -> texts(row).any { it.equals(label, ignoreCase = true) } }
    }

    @Test
    fun editSettingOpensTheProfileEditorAndTheFiredProfileShowsItsAppsOnHome() {
        installApp("net.dinglisch.android.taskerm", "Tasker")
        installApp(maps, "Maps")
        installApp(notes, "Notes")
        val home = startHomeController()
        val component = home.get().appComponent
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))
        // Waits until the model holds an entry for both packages, matched by containerTitle
        // holding the package name, so the editor has rows to show.
        assertTrue(waitUntil { listOf(maps, notes).all { pkg -> component.shareModel.apps.any { it.containerTitle == pkg } } })
        assertTrue(waitUntil { component.taskerIntegration.hasAutomationApp() })
        // Home paused and stopped is the state the automation app opens the edit from.
        home.pause().stop()

        // a setting made before: the profile with Maps
        val uuid = UUID.randomUUID().toString()
        // The stored setting agrees with the enable alias (enable true) and its component list
        // already holds Maps, so tapping Notes should add a second component.
        val editor = openEnableEdit(Bundle().apply {
            putString("uuid", uuid)
            putBoolean("enable", true)
            putStringArrayList("components", arrayListOf("com.example.maps/com.example.maps.Main"))
        })
        assertTrue(waitUntil { component.modelManager.currentPageType == PageType.CONTEXTUAL_PROFILE })
        assertTrue(waitUntil { appRow(editor, "Notes") != null })
        tap(appRow(editor, "Notes")!!)
        // Back ends the edit; the test then expects RESULT_OK and the updated bundle in the result
        // intent.
        editor.onBackPressed()

        assertTrue(waitUntil { editor.isFinishing })
        val result = shadowOf(editor)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val bundle = result.resultIntent.getBundleExtra(extraBundle)!!
        assertEquals(uuid, bundle.getString("uuid"))
        assertTrue(bundle.getBoolean("enable"))
        // Compared as sets, so the order of the returned components is not checked.
        assertEquals(
            setOf("com.example.maps/com.example.maps.Main", "com.example.notes/com.example.notes.Main"),
            bundle.getStringArrayList("components")!!.toSet()
        )

        // home shows the favorites (Tasker only) until the automation app fires the setting: then the profile's apps
        home.restart().resume()
        // Leaves only the automation app in the pinned feed, so before the fire home shows its row
        // and no Notes row.
        component.feeds.pinnedFeed.replaceItems(component.shareModel.apps.filter { it.containerTitle == "net.dinglisch.android.taskerm" })
        assertTrue(waitUntil { appRow(home.get(), "Tasker") != null })
        assertNull(appRow(home.get(), "Notes"))
        // The bundle the editor returned goes straight to the receiver class; afterwards home
        // should list Maps and Notes and no longer the automation app.
        context.sendBroadcast(
            Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(context, "dralalio.launcher.contextual.tasker.FireSettingReceiver")
                .putExtra(extraBundle, bundle)
        )
        assertTrue(waitUntil { appRow(home.get(), "Maps") != null && appRow(home.get(), "Notes") != null })
        assertNull(appRow(home.get(), "Tasker"))
    }

    /** The list of the profile dialog under [view]. */
    private fun profileList(view: View): RecyclerView? = when {
        // Depth-first search that returns the first RecyclerView whose adapter is the profile
        // dialog's adapter, or null when there is none.
        view is RecyclerView && view.adapter is ProfileDialog.ProfileAdapter -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { profileList(view.getChildAt(it)) }
        else -> null
    }

    /** Home through its first start (pro when [purchased]), Tasker installed, then sent to the back. */
    private fun homeWithTaskerInTheBack(purchased: Boolean): AppComponent {
        val home = startHomeController()
        val component = home.get().appComponent
        if (purchased) component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))
        // Here the automation app is installed after home has started, so hasAutomationApp must
        // pick up the later install.
        installApp("net.dinglisch.android.taskerm", "Tasker")
        assertTrue(waitUntil { component.taskerIntegration.hasAutomationApp() })
        home.pause().stop()
        return component
    }

    @Test
    fun editSettingWithoutABundleListsTheProfilesWhoseAddTileOpensTheEditor() {
        val component = homeWithTaskerInTheBack(purchased = true)

        val editor = openEnableEdit(null)
        // no profile stored yet: the dialog lists the add tile only
        assertTrue(waitUntil { profileList(editor.window.decorView)?.childCount == 1 })
        profileList(editor.window.decorView)!!.getChildAt(0).performClick()

        assertTrue(waitUntil { component.modelManager.currentPageType == PageType.CONTEXTUAL_PROFILE })
        // The automation app is the only installed app here, so its row is the one the editor is
        // expected to show.
        assertTrue(waitUntil { appRow(editor, "Tasker") != null })
    }

    @Test
    fun withoutPurchaseTheEditShowsTheProPrompt() {
        val component = homeWithTaskerInTheBack(purchased = false)

        val editor = openEnableEdit(null)

        assertTrue(waitUntil { editor.isFinishing })
        assertEquals(editor.getString(R.string.purchase_pro_required), ShadowToast.getTextOfLatestToast())
        // Without the purchase flags the edit ends cancelled, with the pro-required toast, and the
        // page never switches to the profile type.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
        assertTrue(component.modelManager.currentPageType != PageType.CONTEXTUAL_PROFILE)
    }

    @Test
    fun anEditWhoseBundleDisagreesWithTheOpenedAliasIsRefused() {
        val component = homeWithTaskerInTheBack(purchased = true)

        // the "enable profile" alias, with a setting that disables
        val editor = openEnableEdit(Bundle().apply {
            putString("uuid", UUID.randomUUID().toString())
            putBoolean("enable", false)
        })

        assertTrue(waitUntil { editor.isFinishing })
        assertEquals(editor.getString(R.string.toast_invalid_tasker_intent), ShadowToast.getTextOfLatestToast())
        assertTrue(component.modelManager.currentPageType != PageType.CONTEXTUAL_PROFILE)
    }
}
