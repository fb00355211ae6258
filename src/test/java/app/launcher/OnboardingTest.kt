package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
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

    private val bundleCard = "Set up the launcher in a few steps"

    @Test
    fun theFirstStartShowsItsDialogAndTheOnboardingCardsAndASecondStartRemembersThem() {
        installApp("com.example.notes", "Notes")
        val first = startHome()
        val component = first.appComponent
        assertEquals(1, component.preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0))
        assertTrue(waitUntil { rowWithText(first, bundleCard) != null })

        // the card's button: the step is done
        rowWithText(first, bundleCard)!!.performClick()
        assertTrue(waitUntil { rowWithText(first, bundleCard) == null })
        assertEquals(64L, component.preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0) and 64L)

        // a second start of the launcher: no first-start dialog, the card answered stays away
        first.finish()
        first.application.onTerminate()
        val second = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { second.findViewById<View>(R.id.clock) != null }
        assertNull(second.findViewById<View>(R.id.button_positive))
        assertNull(rowWithText(second, bundleCard))
    }

    @Test
    fun whileAnotherAppIsTheHomeTheSetDefaultCardOpensTheHomeChooser() {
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
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun aRemoteMinimumVersionAboveTheAppsShowsTheUpdatePrompt() {
        val activity = startHome()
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
            assertTrue(waitUntil { shadowOf(activity.application).allStartedServices.any { it.action == review } })
            assertEquals("com.android.vending",
                shadowOf(activity.application).allStartedServices.first { it.action == review }.`package`)
        } finally {
            fetched.remove("show_rate_prompt")
            activity.appComponent.saveManager.fetch()
        }
    }
}
