/*
 * Tests the pro purchase flow against the real purchase manager. It covers the pro prompt for a
 * locked feature, the panel shown without Google Play, a buy button that starts a billing flow,
 * and a purchase that the verification server refuses. TestBillingClient wraps the manager's own
 * billing client and is put in its place before settings open, so the screens opened afterwards
 * see its plans or purchases. Settings are opened straight from their intent, and rows are found
 * by title in the preference list on top. The pro screen is built from the intent that the Pro row
 * starts.
 */
package dralalio.launcher.purchase

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.SettingsTestSupport.settingsIntent
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import servers.purchase.PurchaseServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseTest {

    /**
     * The billing client a test hands the purchase model: Google Play's own client for everything, except that it
     * answers [offers] with plans, and reports [purchases] as the user's; null leaves that part to Google Play's.
     */
    private class TestBillingClient(
        private val play: BillingClient,
        private val offers: Boolean = false,
        private val purchases: List<Purchase>? = null
    ) : BillingClient() {
        /**
         * Each SKU passed to launchBillingFlow, in order, so a test can check what the buy button
         * asked for.
         */
        val launchedSkus = ArrayList<String>()

        /**
         * Reports ready whenever the test supplies offers or purchases; otherwise it defers to
         * Google Play's client.
         */
        override fun isReady(): Boolean = offers || purchases != null || play.isReady
        override fun getConnectionState(): Int = play.connectionState
        override fun isFeatureSupported(feature: String): BillingResult = play.isFeatureSupported(feature)
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            // Records the sku of each entry in the flow's params, then still hands the flow to
            // Google Play's client.
            launchedSkus += params.zzj().map { it.sku }
            return play.launchBillingFlow(activity, params)
        }
        /**
         * The test's purchases come back only for subscriptions. Any other type gets an empty list
         * with an OK result.
         */
        override fun queryPurchases(skuType: String): Purchase.PurchasesResult =
            if (purchases == null) play.queryPurchases(skuType)
            else Purchase.PurchasesResult(ok(), if (skuType == SkuType.SUBS) purchases else emptyList())
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
            play.acknowledgePurchase(params, listener)
        override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = play.consumeAsync(params, listener)
        override fun endConnection() = play.endConnection()
        override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams,
                                                       listener: PriceChangeConfirmationListener) =
            play.launchPriceChangeConfirmationFlow(activity, params, listener)
        override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) =
            play.queryPurchaseHistoryAsync(skuType, listener)
        override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
            play.queryPurchasesAsync(skuType, listener)
        override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
            // Without offers, the query goes to Google Play's client.
            if (!offers) return play.querySkuDetailsAsync(params, listener)
            // Every requested SKU gets a yearly plan built from JSON at one price.
            // price_amount_micros 9990000 is 9.99 in micro-units, which matches the displayed
            // price.
            listener.onSkuDetailsResponse(ok(), params.skusList.map { sku ->
                SkuDetails("{\"productId\":\"$sku\",\"type\":\"${params.skuType}\",\"price\":\"€9.99\"," +
                    "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\",\"title\":\"Pro\"," +
                    "\"description\":\"Pro\",\"subscriptionPeriod\":\"P1Y\",\"skuDetailsToken\":\"token\"}")
            })
        }
        override fun startConnection(listener: BillingClientStateListener) = play.startConnection(listener)

        /**
         * The OK result shared by the test's own answers.
         */
        private fun ok() = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    }

    /** Opens the settings from home (a long press on the search button, then its "Settings" option). */
    private fun openSettings(home: HomeActivity): SettingsActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent(home)).setup().get()
        waitUntil()
        return settings
    }

    /** Clicks the row titled [title] of the settings screen shown on top. */
    private fun clickRow(settings: SettingsActivity, title: String) {
        val container = settings.container
        // The last child of the container is the screen shown on top, and its recycler view lists
        // that screen's preferences.
        val list = (container.getChildAt(container.childCount - 1) as ViewGroup).findViewById<RecyclerView>(R.id.recycler_view)
        val screen = (list.adapter as PreferencesAdapter).currentScreen
        // A row matches by its title resource when it has one (-1 means none), and otherwise by
        // its title text. first throws if no row matches.
        val position = (0 until screen.size).first { i ->
            val preference = screen[i]
            (if (preference.titleRes != -1) settings.getString(preference.titleRes) else preference.title.toString()) == title
        }
        // Scrolls first so the row's view holder gets bound, then waits for that holder before
        // clicking its item view.
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitUntil()
    }

    /** Opens the pro screen from the Pro row of the settings. */
    private fun openProScreen(home: HomeActivity, settings: SettingsActivity): PurchaseProActivity {
        clickRow(settings, "Launcher Pro")
        // The Pro row starts an activity. The intent it started must name the pro screen, which is
        // then built from that same intent.
        val intent = shadowOf(home.application).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PurchaseProActivity::class.java, intent).setup().get()
    }

    @Test
    fun aProFeatureShowsTheProPromptWhileUnpaid() {
        val home = startHome()
        val settings = openSettings(home)
        // Opens the category first, then clicks its switch.
        clickRow(settings, "Look")
        clickRow(settings, "Hide status bar")

        // While unpaid, the switch must not be turned on.
        assertFalse(home.appComponent.preferences.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
        // the dialog manager shows the prompt in home's dialog host, which stays started under the test
        val prompt = texts(home.container)
        assertTrue(prompt.contains("Hide status bar"))
        assertTrue(prompt.any { it.startsWith("Unlock with Pro") })
    }

    @Test
    fun theProScreenShowsTheBillingUnavailablePanelWithoutGooglePlay() {
        val home = startHome()
        val settings = openSettings(home)
        val pro = openProScreen(home, settings)
        // Without Google Play, the pro screen must show the unavailable panel and the user must
        // stay unpaid.
        waitUntil { "Google Play services are not available on this device" in texts(pro.container) }
        assertTrue("Google Play services are not available on this device" in texts(pro.container))
        assertFalse(home.appComponent.purchaseManager.getPurchaseState().isPro)
    }

    @Test
    fun theBuyButtonStartsABillingFlowThatEndsUnpaid() {
        val home = startHome()
        val store = home.appComponent.purchaseManager
        // Swapped in before settings open, so the pro screen gets its plans from this client.
        val client = TestBillingClient(store.billingClient, offers = true)
        store.billingClient = client
        val settings = openSettings(home)
        val pro = openProScreen(home, settings)
        // The primary button only becomes visible once plans are shown.
        waitUntil { pro.container.findViewById<View>(R.id.button_primary)?.visibility == View.VISIBLE }
        // the pro screen offers the plans Google Play answered with
        assertTrue(texts(pro.container).any { "€9.99 per year" in it })
        pro.container.findViewById<View>(R.id.button_primary).performClick()
        waitUntil()

        // The buy button must have launched exactly one flow, for the yearly SKU, and the state
        // checked after it must still be unpaid.
        assertEquals(listOf("7.sub.pro.yearly"), client.launchedSkus)
        assertFalse(store.getPurchaseState().isPro)
    }

    @Test
    fun aPurchaseTheTestSetsIsRefusedByTheVerificationServerAndStaysUnpaid() {
        // use closes the local server when the block ends, even if an assertion fails.
        PurchaseServer().start().use { server ->
            val home = startHome()
            val store = home.appComponent.purchaseManager
            // Points the purchase API at the local server, so the verification request goes there.
            home.appComponent.preferences.edit().putString("dralalio.launcher.key.PURCHASE_API_URL", server.url).commit()
            // A subscription purchase made from JSON with a fixed signature string, not yet
            // acknowledged.
            val purchase = Purchase("{\"orderId\":\"GPA.1234\",\"packageName\":\"dralalio.launcher\"," +
                "\"productId\":\"7.sub.pro.yearly\",\"purchaseTime\":${System.currentTimeMillis()},\"purchaseState\":0," +
                "\"purchaseToken\":\"token-1\",\"autoRenewing\":true,\"acknowledged\":false}", "signature")
            // Wraps the current client so that only queryPurchases answers with this purchase.
            store.billingClient = TestBillingClient(store.billingClient, purchases = listOf(purchase))

            // a fresh purchase, not acknowledged yet: the app acknowledges it once the server has verified it
            // the settings read the purchases again when they come to the front: the purchase goes to the server
            val settings = openSettings(home)
            // Waits until the server has been called while the purchase flow is still active.
            assertTrue(waitUntil { server.requests.isNotEmpty() && store.isPurchaseFlowActive() })
            // Only the login request may have reached the server.
            assertEquals(listOf("/api/login"), server.requests)
            // refused: no sign-in token, so the purchase unlocks nothing; while unpaid the code keeps no error to
            // show (updateRestoreState), and the pro screen shows the verification still running its retries
            assertFalse(store.getPurchaseState().isPro)
            assertEquals(null, store.purchaseError)
            val pro = openProScreen(home, settings)
            val running = pro.getString(R.string.purchase_loading_verification)
            // The pro screen must show the verification as still loading.
            assertTrue(waitUntil { running in texts(pro.container) })
            assertFalse(store.getPurchaseState().isPro)
        }
    }
}
