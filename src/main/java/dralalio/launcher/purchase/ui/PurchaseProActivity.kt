/*
 * Runs the pro screen by linking the purchase state store, a receiver that holds the offered plans
 * and the plans-list toggle, and a billing session. onCreate shows a background for the current
 * state, listens for changes, connects billing, then loads the offers before the first sheet
 * appears. Each state change swaps the background only when pro status flips, but always rebuilds
 * the sheet. Old views are animated away in coroutines. The listener is removed in onDestroy.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import app.launcher.PlayServicesErrorView
import app.launcher.PurchasePlanSheet
import app.launcher.PurchaseErrorItem
import app.launcher.VerificationRunningSheet
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseReceiver
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.ui.BaseActivity
import kotlinx.coroutines.launch
import launcher.PurchaseSheet

/**
 * The pro screen: a background that shows what pro brings (locked) or the user's pro card (unlocked), and a sheet
 * at the bottom with the plans, the running verification or what went wrong.
 */
class PurchaseProActivity : BaseActivity(), PurchaseStateStore.PurchaseStateListener {
    private lateinit var store: PurchaseStateStore
    private lateinit var receiver: PurchaseReceiver
    private lateinit var session: BillingSession
    private var background: PurchaseBackground? = null
    private var backgroundIsPro = false
    private var sheet: PurchaseSheet? = null

    // Made on first use: the dialog plumbing may reach it while the activity is being created
    override val container: ViewGroup by lazy { FrameLayout(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(container)
        store = appComponent.purchaseManager
        // Toggling the plans list rebuilds the sheet, because showSheet's choice reads
        // isOnPlansScreen.
        receiver = PurchaseReceiver(store) { showSheet() }
        session = BillingSession(this, receiver) { height -> background?.onResize(height) }
        // The first background is drawn before the listener is added, so backgroundIsPro is set
        // before any change is compared against it.
        showBackground(store.getPurchaseState())
        store.addPurchaseListener(this)
        store.ensureBillingConnected()
        // The sheet waits for loadOffers; a failed load leaves all three offers null, which picks
        // the Google Play error sheet.
        launch {
            receiver.loadOffers()
            showSheet()
        }
    }

    override fun onPurchaseStateChanged(state: PurchaseFlags) {
        // A change that keeps isPro (e.g. a purchase turning pending) keeps the background and
        // only refreshes the sheet.
        if (state.isPro != backgroundIsPro) {
            showBackground(state)
        }
        showSheet()
    }

    private fun showBackground(state: PurchaseFlags) {
        val old = background
        backgroundIsPro = state.isPro
        val new = if (state.isPro) ProUnlockedBackground(session, receiver) else ProLockedBackground(session)
        background = new
        // The old background finishes its exit animation before the new one is created and
        // started, so the two never animate together.
        launch {
            old?.destroyAndWaitForAnimation()
            new.onCreateSuspend()
            new.startAnimation()
        }
    }

    // The sheet the purchase state calls for: an error, a verification under way, no Google Play, or the plans
    private fun showSheet() {
        val state = store.getPurchaseState()
        val old = sheet
        // The checks run in priority order. An error beats a running verification. A pro user gets
        // no sheet unless they opened the plans list. No offer at all means billing gave no
        // details.
        val new: PurchaseSheet? = when {
            store.purchaseError != null -> PurchaseErrorItem(session)
            store.isPurchaseFlowActive() -> VerificationRunningSheet(session)
            state.isPro && !receiver.isOnPlansScreen() -> null
            receiver.getOffers().let { it.monthly == null && it.yearly == null && it.lifetime == null } ->
                PlayServicesErrorView(session)
            else -> PurchasePlanSheet(session, store)
        }
        sheet = new
        // The new sheet is bound at once while the old one is dismissed in the background, so a
        // null new sheet only removes the old one.
        new?.bindContent()
        if (old != null) {
            launch { old.dismissSuspend() }
        }
    }

    override fun onPause() {
        super.onPause()
        background?.onPause()
    }

    override fun onStop() {
        super.onStop()
        background?.onStop()
    }

    override fun onDestroy() {
        // Unregistering first stops state changes from rebuilding views during teardown.
        store.removePurchaseListener(this)
        background?.onDestroy()
        super.onDestroy()
    }

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, PurchaseProActivity::class.java)
    }
}
