package dralalio.launcher.sesame

import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Sesame integration, switched on from Features -> App integrations. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SesameTest {

    /**
     * Uses the decor view, so texts of dialogs in the window are counted too.
     */
    private fun screenTexts(activity: HomeActivity) = texts(activity.window.decorView)

    /** How many "Enable" buttons the screen shows (home's own cards may have one). */
    private fun enableButtons(activity: HomeActivity) = screenTexts(activity).count { it == activity.getString(R.string.button_enable) }

    /** What the Sesame switch of the App integrations dialog does when tapped (turn the integration on). */
    private fun tapSesameSwitch(activity: HomeActivity) {
        // Sets the integration on directly, with null as the second argument.
        activity.appComponent.sesameManager.setSesameEnabled(true, null)
    }

    @Test
    fun withNoSesameAppTheIntegrationReportsItMissing() {
        val activity = startHome()
        // Pro is set so that the missing app, not the pro prompt, is what stops the integration.
        activity.appComponent.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))
        // Counted before the tap, so home's own Enable buttons are left out of the comparison.
        val enableButtons = enableButtons(activity)
        tapSesameSwitch(activity)

        val learnMore = activity.getString(R.string.button_learn_more)
        assertTrue(waitUntil { learnMore in screenTexts(activity) })
        // only the explanation and its help link: nothing to enable
        assertEquals(enableButtons, enableButtons(activity))
        assertFalse(activity.appComponent.sesameManager.isSesameEnabled)
    }

    @Test
    fun withoutPurchaseTheIntegrationShowsTheProPrompt() {
        // Installed, so the only thing missing is the purchase.
        installApp("ninja.sesame.app.edge", "Sesame")
        val activity = startHome()
        val enableButtons = enableButtons(activity)
        tapSesameSwitch(activity)

        val unlock = activity.getString(R.string.purchase_pro_unlock_feature)
        // the dialog's button offers the upgrade ("Unlock with Pro" over its trial line)
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith(unlock) } })
        assertEquals(enableButtons, enableButtons(activity))
    }

    @Test
    fun withoutSesameHomeShowsNoSesameCard() {
        val activity = startHome()
        // the onboarding card is listed with the cards waiting at the start
        assertTrue(waitUntil { rowWithText(activity, activity.getString(R.string.onboarding_bundle)) != null })
        // Checked after the onboarding card appears, so the list has been filled before its
        // absence counts.
        assertNull(rowWithText(activity, activity.getString(R.string.sesame_integration_enable)))
        assertNull(rowWithText(activity, activity.getString(R.string.sesame_pro_promotion_title)))
    }

    @Test
    fun withSesameHomeShowsItsProCardWithoutProAndItsEnableCardWithPro() {
        installApp("ninja.sesame.app.edge", "Sesame")
        val activity = startHome()
        val enable = activity.getString(R.string.sesame_integration_enable)
        val promotion = activity.getString(R.string.sesame_pro_promotion_title)
        assertTrue(waitUntil { rowWithText(activity, promotion) != null })
        assertNull(rowWithText(activity, enable))

        // Once pro, the promotion card gives way to the enable card.
        activity.appComponent.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))
        assertTrue(waitUntil { rowWithText(activity, enable) != null && rowWithText(activity, promotion) == null })
    }
}
