/*
 * Checks the launcher's first-start and card flows, including across restarts. Tests either use
 * startHome, after which the boot state already reads 1, or build HomeActivity directly to see the
 * first-start dialog. restart ends the activity and the application and builds a new home, so
 * stored preferences carry state from one start to the next. Remote config values are put straight
 * into the fetched map of the FirebaseRemoteConfig instance and applied with saveManager.fetch.
 * Each such test removes its value and fetches again in a finally block.
 */
package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dralalio.launcher.LauncherTestSupport.clickable
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.framesUntil
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.openSearch
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingTest {

    /**
     * The onboarding card's text, matched exactly as shown.
     */
    private val bundleCard = "Set up the launcher in a few steps"

    @Test
    fun theFirstStartShowsItsDialogAndTheOnboardingCardsAndASecondStartRemembersThem() {
        installApp("com.example.notes", "Notes")
        val first = startHome()
        val component = first.appComponent
        // BOOT_STATE reads 1 right after startHome; 0 would mean nothing is stored.
        assertEquals(1, component.preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0))
        assertTrue(waitUntil { rowWithText(first, bundleCard) != null })

        // the card's button: the step is done
        rowWithText(first, bundleCard)!!.performClick()
        assertTrue(waitUntil { rowWithText(first, bundleCard) == null })
        // Only bit 64 of the stored onboarding flags is tested; other bits may or may not be set.
        assertEquals(64L, component.preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0) and 64L)

        // a second start of the launcher: no first-start dialog, the card answered stays away
        first.finish()
        // Terminating the application and building a new activity through setup models a fresh
        // start that reads the stored state back.
        first.application.onTerminate()
        val second = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Both absences are checked only after the new home shows its clock.
        waitUntil { second.findViewById<View>(R.id.clock) != null }
        // button_positive belongs to the first-start dialog, so null means the dialog was not
        // shown.
        assertNull(second.findViewById<View>(R.id.button_positive))
        assertNull(rowWithText(second, bundleCard))
    }

    /** The launcher ends and starts again (home through the application's boot). */
    private fun restart(home: HomeActivity): HomeActivity {
        home.finish()
        home.application.onTerminate()
        val next = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { next.findViewById<View>(R.id.clock) != null }
        return next
    }

    @Test
    fun theFirstStartDialogShowsItsWordsOnItsBackgroundAndItsContinueFinishesTheFirstStart() {
        // The activity is built directly, without startHome, so BOOT_STATE is still unset and the
        // first-start dialog appears.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = activity.window.decorView
        val continueText = activity.getString(R.string.terms_positive)
        assertTrue(waitUntil { clickable(root, continueText) != null })
        assertTrue(activity.findViewById<TextView>(R.id.usp_text).text.isNotEmpty())
        // the tinted background under the dialog has a drawable to tint
        val sheet = activity.findViewById<View>(R.id.usp_text).parent.parent as ViewGroup
        // The sheet lies two levels above usp_text, and its first child, the background layer,
        // must have a drawable.
        assertTrue(sheet.getChildAt(0).background != null)

        clickable(root, continueText)!!.performClick()
        // Continue stores boot state 1, the same value the first test sees right after startHome.
        assertTrue(waitUntil { activity.appComponent.preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0) == 1 })
    }

    @Test
    fun theChangelogCardGoesAwayAfterItsButtonAndStaysAwayAfterARestart() {
        val first = startHome()
        // an update from before the weather update: its changelog card waits on the next start
        first.appComponent.preferences.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 449).commit()
        // The version code was stored with commit, which writes synchronously, so the restart
        // reads it.
        val second = restart(first)
        val card = second.getString(R.string.changelog_weather_update_2_title)
        assertTrue(waitUntil { rowWithText(second, card) != null })

        rowWithText(second, card)!!.performClick()
        val dismiss = second.getString(R.string.button_dismiss)
        assertTrue(waitUntil { clickable(second.window.decorView, dismiss) != null })
        clickable(second.window.decorView, dismiss)!!.performClick()
        assertTrue(waitUntil { rowWithText(second, card) == null })

        val third = restart(second)
        // The wait is not asserted; it gives the card time to appear, so the null check below
        // cannot pass merely because home had not loaded yet.
        waitUntil { rowWithText(third, card) != null }
        assertNull(rowWithText(third, card))
    }

    @Test
    fun whileAnotherAppIsTheHomeTheSetDefaultCardOpensTheHomeChooser() {
        // A second app that answers the home intent, registered with the shadow package manager.
        val otherHome = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.otherhome"; name = "com.example.otherhome.Home" }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), otherHome)
        val activity = startHome()
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        val card = "Set the launcher as your home app"
        assertTrue(waitUntil { rowWithText(activity, card) != null })

        rowWithText(activity, card)!!.performClick()
        // Tapping the card opens the system's home settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun aRemoteMinimumVersionAboveTheAppsShowsTheUpdatePrompt() {
        val activity = startHome()
        // fetched is read by reflection from the shared instance, and what is put in it is applied
        // by the next saveManager.fetch.
        val fetched = ReflectionHelpers.getField<HashMap<String, String>>(FirebaseRemoteConfig.getInstance(), "fetched")
        fetched["min_version"] = "999"
        try {
            activity.appComponent.saveManager.fetch()
            assertTrue(waitUntil { rowWithText(activity, "An update is available") != null })
        } finally {
            fetched.remove("min_version")
            activity.appComponent.saveManager.fetch()
        }
    }

    @Test
    fun theRateCardOfTheSearchResultsAsksGooglePlayForAReview() {
        val activity = startHome()
        val fetched = ReflectionHelpers.getField<HashMap<String, String>>(FirebaseRemoteConfig.getInstance(), "fetched")
        fetched["show_rate_prompt"] = "true"
        try {
            activity.appComponent.saveManager.fetch()
            val field = openSearch(activity)
            field.setText("zebra")
            val rate = activity.getString(R.string.pref_rate)
            // the results come with the frames
            assertTrue(framesUntil { rowWithText(activity, rate) != null })
            rowWithText(activity, rate)!!.performClick()

            // the in-app review asks Google Play's review service (which this machine lacks: nothing more comes of it)
            val review = "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"
            // The review request is recorded among the application's started services. The wait
            // fails if none carries the review action.
            assertTrue(waitUntil { shadowOf(activity.application).allStartedServices.any { it.action == review } })
            assertEquals("com.android.vending",
                shadowOf(activity.application).allStartedServices.first { it.action == review }.`package`)
        } finally {
            fetched.remove("show_rate_prompt")
            activity.appComponent.saveManager.fetch()
        }
    }
}
