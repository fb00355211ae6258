/*
 * Keeps the launcher's pro purchase state and ties it to Google Play Billing, the local purchase
 * table, remote config and the purchase server. The init block builds the billing client with this
 * store as its purchase listener and hands the client to PurchaseVerificationManager. It seeds the
 * atomic state from that manager, and when BillingConnection connects it restarts verification and
 * queries purchases again. Each purchase flow suspends on a conflated channel that
 * onPurchasesUpdated fills, so it waits for the next billing result. State changes reach
 * registered listeners and the home notification center, which asks matches and createNotification
 * which cards to show.
 */
package dralalio.launcher.purchase

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.PurchaseInfoRequest
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.core.LauncherState
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.savesystem.OnConfigUpdatedListener
import dralalio.launcher.savesystem.RemoteConfig
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.HttpUtils
import dralalio.launcher.util.PVException
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.AppOptionsDialogs
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.ViewAnimations
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import app.launcher.ActivityEventHub
import app.launcher.ErrorReporter
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Implements three callbacks: billing purchase updates, home card matching and remote config
 * updates. init registers this store as the billing listener and as a config listener.
 */
class PurchaseStateStore(internal val app: FullCoreComponent, initialState: LauncherState) : PurchasesUpdatedListener, NotificationProvider, OnConfigUpdatedListener {
    /**
     * Flipped by togglePurchaseInProgress and read by getPurchasePending; launchPurchaseFlow sets
     * it back to false only on an OK result.
     */
    private var purchaseInProgress = false
    /**
     * Its value is what matches returns for PURCHASE_VERIFIED.
     */
    private var promoShown = false
    internal val purchaseRepository: PurchaseDao
    internal val remoteConfig: RemoteConfig
    internal val context: Context
    internal var billingClient: BillingClient

    internal val billingFlow: PurchaseVerificationManager
    /**
     * Conflated, so it holds at most one unreceived billing result and trySend in
     * onPurchasesUpdated never waits; created on first use.
     */
    private val purchaseUpdates: Channel<BillingResult> by LauncherUtil.unsafeLazy { Channel<BillingResult>(Channel.CONFLATED) }
    /**
     * Warning listeners; addRefreshListener keeps each listener at most once.
     */
    private var refreshListeners: ArrayList<RefreshListener>
    /**
     * State listeners; unlike refresh listeners, the same listener can be added twice and is then
     * called twice per change.
     */
    private val purchaseListeners: ArrayList<PurchaseStateListener>
    /**
     * Atomic so that setPurchaseState can store the new flags and get the old ones back in one
     * step.
     */
    private val currentState: AtomicReference<PurchaseFlags>
    private val offerProvider: OfferBuilder
    private val billingConnection: BillingConnection

    // Home notifications of the purchase model (failed purchase, verified purchase, promotion); made before the
    // billing connection, which may report at once
    internal val homeNotifications = HomeNotificationCenter()

    init {
        purchaseRepository = app.database.purchaseDao()
        remoteConfig = app.saveManager
        context = app.context
        // Results of every purchase come back to onPurchasesUpdated through setListener;
        // enablePendingPurchases lets the client accept purchases that are not completed yet.
        billingClient = BillingClient.newBuilder(context).apply {
            enablePendingPurchases()
            setListener(this@PurchaseStateStore)
        }.build()
        // Needs the billing client built above, and must exist before currentState, which is
        // seeded from this manager's reading of the initial state.
        billingFlow = PurchaseVerificationManager(app, this, billingClient)
        refreshListeners = ArrayList()
        purchaseListeners = ArrayList()
        currentState = AtomicReference(billingFlow.getPurchaseFlags(initialState))
        // The offer builder is created before the store registers for config updates, because the
        // promotion checks in shouldShowPromo and createNotification read the active offer.
        offerProvider = OfferBuilder(app, this)
        remoteConfig.addListener(this)
        // Runs when billing connects: verification restarts, the promotion card is re-evaluated
        // (shouldShowPromo needs a ready client), a state refresh is requested and purchases are
        // queried.
        billingConnection = BillingConnection(app, billingClient, app.analytics) {
            billingFlow.onConnected()
            app.notificationCenter.update(NotificationType.PRO_PROMOTION, this@PurchaseStateStore)
            setPurchaseStateFlag(true)
            billingFlow.queryPurchases()
        }
    }

    // SKU format: <index>.<sub|iap>.pro.<period>
    fun getProductType(sku: String): ProProductType? {
        // E.g. "7.sub.pro.yearly" splits into ["7","sub","pro","yearly"] and gives PRO_SUB,
        // "6.iap.pro.lifetime" gives PRO_IAP, and "7.sub" has too few parts and gives null.
        val parts = sku.split(".")
        if (parts.size < 4) {
            return null
        }
        if (parts[2] != "pro") {
            return null
        }
        return when (parts[1]) {
            "sub" -> ProProductType.PRO_SUB
            "iap" -> ProProductType.PRO_IAP
            else -> null
        }
    }

    /**
     * With notifyNow the listener gets the current state at once, before it joins the list that
     * setPurchaseState calls on later changes.
     */
    fun addPurchaseListener(listener: PurchaseStateListener, notifyNow: Boolean = false) {
        if (notifyNow) {
            listener.onPurchaseStateChanged(getPurchaseState())
        }
        this.purchaseListeners.add(listener)
    }

    fun removePurchaseListener(listener: PurchaseStateListener) {
        this.purchaseListeners.remove(listener)
    }

    /** The names the home activity uses for [addPurchaseListener] / [removePurchaseListener]. */
    fun addListener(listener: PurchaseStateListener, notifyNow: Boolean = false) = addPurchaseListener(listener, notifyNow)

    fun removeListener(listener: PurchaseStateListener) = removePurchaseListener(listener)

    /** The purchase state now. */
    fun currentState(): PurchaseFlags = getPurchaseState()

    /**
     * getProductType has already checked for at least four parts, so index 3 exists.
     * "5.sub.pro.monthly" gives MONTHLY, "6.iap.pro.lifetime" gives LIFETIME and
     * "5.sub.pro.weekly" gives null.
     */
    fun getPurchasePeriod(sku: String): PurchasePeriod? {
        getProductType(sku) ?: return null
        return when (sku.split(".")[3]) {
            "monthly" -> PurchasePeriod.MONTHLY
            "yearly" -> PurchasePeriod.YEARLY
            "lifetime" -> PurchasePeriod.LIFETIME
            else -> null
        }
    }

    internal fun isSubscriptionSku(sku: String): Boolean {
        return getProductType(sku) == ProProductType.PRO_SUB
    }

    fun addRefreshListener(listener: RefreshListener) {
        if (!refreshListeners.contains(listener)) {
            refreshListeners.add(listener)
        }
    }

    fun removeRefreshListener(listener: RefreshListener) {
        refreshListeners.remove(listener)
    }

    interface RefreshListener {
        fun onWarningChanged()
    }

    interface PurchaseStateListener {
        fun onPurchaseStateChanged(state: PurchaseFlags)
    }

    /**
     * Only the result is forwarded; the purchase list is not read here. If no flow is waiting, the
     * result stays in the channel and replaces any older one until the next launchPurchaseFlow
     * receives it.
     */
    override fun onPurchasesUpdated(
        responseCode: BillingResult,
        result: MutableList<Purchase>?
    ) {
        purchaseUpdates.trySend(responseCode)
    }

    /**
     * A config change can alter the offer or the show_pro_promotion_in_home switch, so the
     * promotion card is evaluated again.
     */
    override fun onConfigUpdated() {
        this.app.notificationCenter.update(NotificationType.PRO_PROMOTION, this)
    }

    fun refreshPurchases() {
        // The row update runs on the IO dispatcher, and the refresh request is made only after it
        // finishes.
        app.launch {
            withContext(Dispatchers.IO) {
                purchaseRepository.updateState(null, 16)
            }
            setPurchaseStateFlag(true)
        }
    }

    /**
     * With ignore true, a row is skipped when it is inactive, unacknowledged or a test SKU, or
     * when it has an order ID that the server has not verified; every other row gets bit 0x80.
     * With ignore false no row is skipped.
     */
    fun ignorePurchases(ignore: Boolean) {
        app.launch {
            withContext(Dispatchers.IO) {
                try {
                    for (purchase in purchaseRepository.getAll()) {
                        if (ignore) {
                            if (!purchase.isActive()) {
                                continue
                            }
                            if (!purchase.isAcknowledged() || purchase.isTestSku() ||
                                purchase.orderId != null && !purchase.isServerVerified
                            ) {
                                continue
                            }
                        }
                        // ORs bit 0x80 into the stored flags and leaves the other bits as they
                        // were.
                        purchaseRepository.updateFlags(purchase.purchaseToken, purchase.getFlags() or 0x80)
                    }
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                }
            }
            setPurchaseStateFlag(true)
        }
    }

    /**
     * Writes only the manager's refreshRequested. The default false clears a pending request, as
     * the ITEM_ALREADY_OWNED branch of launchPurchaseFlow does.
     */
    fun setPurchaseStateFlag(refreshRequested: Boolean = false) {
        billingFlow.refreshRequested = refreshRequested
    }

    fun togglePurchaseInProgress() {
        purchaseInProgress = !purchaseInProgress
    }

    fun tryChangeSubscriptionPeriod(host: LauncherHost, activity: AppCompatActivity) {
        // Nothing starts while the host's purchase manager reports a flow in progress.
        if (host.purchaseManager.isPurchaseFlowActive()) {
            return
        }
        activity.lifecycleScope.launch {
            val existing = withContext(Dispatchers.IO) { purchaseRepository.getAll() }
            // singleOrNull means that zero, or more than one, valid subscription row ends the
            // coroutine without starting a flow.
            val purchase = existing.singleOrNull { it.isValid && isSubscriptionSku(it.sku) } ?: return@launch
            val period = getPurchasePeriod(purchase.sku) ?: return@launch
            // Switch to the other subscription period
            val sku = when (period) {
                // The active offer's SKU set wins over the config or default SKUs from getProSkus;
                // a yearly purchase is switched to monthly the same way on the next line.
                PurchasePeriod.MONTHLY -> getActiveOffer()?.skus?.yearly ?: getProSkus().yearly
                PurchasePeriod.YEARLY -> getActiveOffer()?.skus?.monthly ?: getProSkus().monthly
                else -> throw SwitchCaseException(period)
            }
            val skus = listOf(sku)
            // Both targets are subscription SKUs, so the query asks for the SUBS type.
            val skuDetails = querySkuDetails(skus, true)
            if (skuDetails.isEmpty()) {
                return@launch
            }
            try {
                // The current purchase is passed so that its token goes into the subscription
                // update params. A BRException, such as a cancel or an outage, is dropped without
                // a message.
                launchPurchaseFlow(activity, skuDetails.first(), purchase)
            } catch (unused: BRException) {
            }
        }
    }

    fun setPurchaseState(newState: PurchaseFlags) {
        val oldState = this.currentState.getAndSet(newState)
        // When the state is unchanged, no listener is called and no card is updated.
        if (oldState == newState) {
            return
        }
        val props = "E changed to: $newState"
        val iterator = this.purchaseListeners.iterator()
        // Listeners run one after another on the caller's thread, in the order they were added.
        while (iterator.hasNext()) {
            iterator.next().onPurchaseStateChanged(newState)
        }
        // The promotion card depends on isPro, so it is re-evaluated after every change.
        this.app.notificationCenter.update(NotificationType.PRO_PROMOTION, this)
    }

    fun isPurchaseFlowActive(): Boolean {
        return billingFlow.verificationPending
    }

    /**
     * Answers the notification center for each card type; any type other than these three throws
     * SwitchCaseException.
     */
    override fun matches(type: NotificationType): Boolean {
        return when (type) {
            NotificationType.PURCHASE_FAILED -> isBillingReady()
            NotificationType.PURCHASE_VERIFIED -> promoShown
            NotificationType.PRO_PROMOTION -> shouldShowPromo()
            else -> throw SwitchCaseException(type)
        }
    }

    /**
     * Builds the card for a type that matches returned true for. The failure and verification
     * cards both open the purchase screen with an UNKNOWN entry point.
     */
    override fun createNotification(type: NotificationType, host: HomeNotification.Host): HomeNotification {
        return when (type) {
            NotificationType.PURCHASE_FAILED -> HomeNotification(
                host, R.string.purchase_failed,
                iconRes = R.drawable.ic_error_outline_24dp,
                onClick = { _, view -> openPurchaseScreen(view, PurchaseEntryPoint.UNKNOWN) }
            )
            NotificationType.PURCHASE_VERIFIED -> HomeNotification(
                host, R.string.purchase_verification_complete,
                iconRes = R.drawable.ic_niagara_outlined_with_spark,
                onClick = { _, view -> openPurchaseScreen(view, PurchaseEntryPoint.UNKNOWN) }
            )
            NotificationType.PRO_PROMOTION -> {
                // The offer's description wins; with no active offer the card shows the generic
                // special offer text.
                val text = getActiveOffer()?.description
                    ?: this.context.getText(R.string.purchase_special_offer)
                HomeNotification(
                    host,
                    text = text,
                    buttonTextRes = R.string.button_more,
                    iconRes = R.drawable.ic_niagara_outlined_with_spark,
                    onClick = { _, view ->
                        host.app.analytics.logEvent("open_pro_promotion_in_home")
                        host.app.onboardingFlags.addFlag(4L)
                        openPurchaseScreen(view, PurchaseEntryPoint.UNKNOWN)
                    }
                )
            }
            else -> throw SwitchCaseException(type)
        }
    }

    /**
     * Returns the manager's restoring value; the PURCHASE_FAILED match and updateWarningState both
     * read it.
     */
    fun isBillingReady(): Boolean {
        return billingFlow.restoring
    }

    fun retryVerification() {
        billingFlow.retry()
    }

    /**
     * Re-evaluates the failure card first, then tells each refresh listener to read its warning
     * again.
     */
    fun updateWarningState() {
        app.notificationCenter.update(NotificationType.PURCHASE_FAILED, this)
        val iterator = refreshListeners.iterator()
        while (iterator.hasNext()) {
            iterator.next().onWarningChanged()
        }
        val showWarning = isBillingReady()
        val props = "updateWarningState; showWarning: $showWarning"
    }

    fun showPurchaseHistory(activity: Activity) {
        // The rows are read on the IO dispatcher and the dialog is shown from the app scope. Order
        // IDs are separated by blank lines, and a row without one shows as "null".
        this.app.launch {
            val title = activity.getString(R.string.dialog_debug_order_id)
            val result = withContext(Dispatchers.IO) {
                val list = this@PurchaseStateStore.purchaseRepository.getAll()
                list.joinToString("\n\n") { it.orderId.toString() }
            }
            AppOptionsDialogs.showDebugTextDialog(this@PurchaseStateStore.app, title, result)
        }
    }

    fun getPurchasePending(): Boolean {
        return this.purchaseInProgress
    }

    fun getOrderIds(): List<String?> {
        // Runs the DAO query on the calling thread.
        return purchaseRepository.getAll().map { purchase -> purchase.orderId }
    }

    private fun isBillingConnected(): Boolean {
        return this.billingClient.isReady
    }

    /**
     * Returns true only when the client is already ready. Otherwise it starts a connection and
     * returns false, and the connect callback in init then queries purchases itself.
     */
    fun ensureBillingConnected(): Boolean {
        if (isBillingConnected()) {
            return true
        }
        connectBilling()
        return false
    }

    /**
     * An empty list returns at once and never calls billing. Otherwise the coroutine suspends
     * until SkuDetailsCallback resumes it with the details or with a BRException.
     */
    suspend fun querySkuDetails(list: List<String>, forSubscription: Boolean): List<SkuDetails> {
        return if (list.isEmpty()) {
            emptyList()
        } else suspendCancellableCoroutine { nc: CancellableContinuation<List<SkuDetails>> ->
            val a0: BillingClient = this.billingClient
            val sfa: SkuDetailsParams = SkuDetailsParams.newBuilder().apply {
                setSkusList(list)
                setType(if (forSubscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP)
            }.build()
            a0.querySkuDetailsAsync(sfa, SkuDetailsCallback(nc))
        }
    }

    fun skuTypeFor(sku: String): String? {
        // E.g. "6.iap.pro.lifetime" gives INAPP, "7.sub.pro.yearly" gives SUBS, and a SKU that
        // getProductType rejects gives null.
        val proType = getProductType(sku) ?: return null
        return when (proType) {
            ProProductType.PRO_IAP -> BillingClient.SkuType.INAPP
            ProProductType.PRO_SUB -> BillingClient.SkuType.SUBS
        }
    }

    fun restorePurchasesAndShowResult() {
        app.launch {
            // The toast says restored, none restored, no network for a retryable BRException, or
            // unknown error for any other BRException; exceptions of other types are not caught
            // here.
            Toast.makeText(context, try {
                if (billingFlow.restorePurchasesSuspend()) {
                    R.string.purchases_restored
                } else {
                    R.string.error_no_purchases_restored
                }
            } catch (e: BRException) {
                if (e.isRetryable) R.string.error_no_network else R.string.error_unknown
            }, Toast.LENGTH_LONG).show()
        }
    }

    fun getFreeTrialDays(sku: String): Int? {
        // The number before the first dot is the SKU index. E.g. "7.sub.pro.yearly" gives index 7
        // and reads entry 6 of the list, which is 7 with the default list; "pro" has no dot and
        // gives null.
        val dot = sku.indexOf(".")
        if (dot == -1) {
            return null
        }
        val skuIndex = try {
            Integer.parseInt(sku.substring(0, dot))
        } catch (e: NumberFormatException) {
            logWarning(e, "invalid value: $sku")
            null
        }
        skuIndex ?: return null
        // SKU indexes are 1-based
        val list = remoteConfig.getIntList("free_trial_days_per_sku", "0,7,7,61,0,0,7")
        if (list == null) {
            return null
        }
        // An index past the end gives null, e.g. index 8 with the seven-entry default list.
        if (list.size < skuIndex) {
            return null
        }
        return list[skuIndex - 1]
    }

    suspend fun getActivePurchasePeriod(): PurchasePeriod? {
        val existing = withContext(Dispatchers.IO) { purchaseRepository.getAll() }
        // Null when the table holds zero, or more than one, valid subscription row.
        val currentPeriod = existing.singleOrNull { it.isValid && isSubscriptionSku(it.sku) } ?: return null
        return getPurchasePeriod(currentPeriod.sku)
    }

    fun getPurchaseState(): PurchaseFlags {
        return currentState.get()
    }

    fun getLatestOrderId(): String? {
        // The newest valid purchase that has an order ID, compared by purchaseTime; the DAO is
        // queried on the calling thread.
        return app.database.purchaseDao().getAll()
            .filter { it.isValid && it.orderId != null }
            .maxByOrNull { it.purchaseTime }
            ?.orderId
    }

    fun getProSkus(): PeriodSkus<String> {
        // Each config key overrides its own built-in default, so one key can be set without the
        // others.
        val monthly = remoteConfig.getString("sku_sub_monthly") ?: "5.sub.pro.monthly"
        val yearly = remoteConfig.getString("sku_sub") ?: "7.sub.pro.yearly"
        val lifetime = remoteConfig.getString("sku_iap") ?: "6.iap.pro.lifetime"
        return PeriodSkus(monthly, yearly, lifetime)
    }

    fun openSubscriptionSettings(view: View? = null) {
        // Reads the manager's cached purchases, not the table. With exactly one subscription
        // purchase, the Play subscriptions page opens for its SKU and this package; otherwise the
        // general subscriptions page opens.
        val purchase = billingFlow.getCachedPurchases().singleOrNull { isSubscriptionSku(it.sku) }
        val sku: CharSequence? = purchase?.sku
        val url = if (sku.isNullOrEmpty()) {
            "https://play.google.com/store/account/subscriptions"
        } else {
            String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=dralalio.launcher", sku)
        }
        LinkOpener.openUrl(context, url, view)
    }

    inner class SkuDetailsCallback(cont: CancellableContinuation<List<SkuDetails>>) : SkuDetailsResponseListener {
        /**
         * The continuation is held weakly, so a response that arrives after the continuation is
         * gone is dropped.
         */
        private val ref: WeakReference<CancellableContinuation<List<SkuDetails>>> = WeakReference(cont)

        override fun onSkuDetailsResponse(
            p0: BillingResult,
            p1: MutableList<SkuDetails>?
        ) {
            when (p0.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    ref.get()?.resume(p1 ?: emptyList())
                    return
                }
                // Starts a reconnect, but this query still fails with the BRException below.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    connectBilling()
                }
                // These transient codes fail the query without being recorded.
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR -> {
                }
                else -> {
                    ErrorReporter.recordException(BRException(p0))
                }
            }
            // Every code other than OK ends here and resumes the caller with a BRException.
            ref.get()?.resumeWithException(BRException(p0))
        }
    }

    fun getLastError(): PVException? {
        return this.billingFlow.lastError
    }

    fun hasVerifiedPurchase(): Boolean {
        return billingFlow.hasVerifiedPurchase()
    }

    fun getUpgradeText(): CharSequence {
        return context.getString(R.string.upgrade_to_pro)
    }

    suspend fun queryEarliestPurchaseDate(): Long? {
        return withContext(Dispatchers.IO) {
            var result: Long? = null
            try {
                result = purchaseRepository.getAll()
                    .filter { purchase -> purchase.isValid }
                    .minByOrNull { purchase -> purchase.purchaseTime }
                    ?.purchaseTime
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
            result
        }
    }

    /**
     * An IOException or IllegalStateException from the call becomes a retryable
     * ServerConnectionException, and any status other than 200 becomes HttpException. On success
     * the caller holds the open response and must close it.
     */
    fun executeRequest(request: Request): Response {
        val response = try {
            app.httpClient.newCall(request).execute()
        } catch (e: IOException) {
            throw ServerConnectionException(true, e)
        } catch (e: IllegalStateException) {
            throw ServerConnectionException(true, e)
        }
        if (response.code != 200) {
            throw HttpException(response.code)
        }
        return response
    }

    /**
     * use closes the response after parsing. A null or unreadable body becomes a retryable
     * ServerConnectionException, while exceptions thrown by parser pass through unchanged.
     */
    fun <T> executeAndParse(request: Request, parser: (String) -> T): T {
        return executeRequest(request).use { response ->
            val body = try {
                response.body?.string() ?: throw ServerConnectionException(true, null, "response body null")
            } catch (e: IOException) {
                throw ServerConnectionException(true, e)
            }
            parser(body)
        }
    }

    @Throws(PVException::class)
    fun fetchPurchaseInfo(json: Json, client: OkHttpClient, purchase: PurchaseEntitlement): PurchaseInfoResponse {
        val body = json.encodeToString(
            PurchaseInfoRequest.serializer(),
            PurchaseInfoRequest(purchase.sku, purchase.purchaseToken)
        )
        val request = Request.Builder()
            .url("https://launcher.example/api/purchase-info")
            .post(body.toRequestBody(HttpUtils.jsonMediaType))
            .build()
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw PVException(0, purchase, e)
        } catch (e: IllegalStateException) {
            throw PVException(0, purchase, e)
        }
        // use closes the response on every path, including the throws below.
        response.use {
            when (val code = response.code) {
                200 -> {
                }
                404 -> throw PVException(1, purchase, HttpException(code))
                else -> throw PVException(3, purchase, HttpException(code))
            }
            try {
                return response.body?.use { responseBody ->
                    json.decodeFromString(PurchaseInfoResponse.serializer(), responseBody.string())
                } ?: throw PVException(3, purchase, RuntimeException("Empty response body"))
            } catch (e: SerializationException) {
                throw PVException(3, purchase, e)
            } catch (e: IOException) {
                throw PVException(3, purchase, e)
            }
        }
    }

    @Throws(BRException::class)
    suspend fun launchPurchaseFlow(
        activity: Activity,
        details: SkuDetails,
        vs: PurchaseInfo? = null
    ) {
        // The thread is checked before any billing call is made.
        LauncherUtil.checkMainThread()
        val params = BillingFlowParams.newBuilder().apply {
            if (vs != null) {
                setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(vs.purchaseToken).build())
            }
            setSkuDetails(details)
        }.build()
        this.billingClient.launchBillingFlow(activity, params)
        // Waits for the next result that onPurchasesUpdated sends through the conflated channel.
        val responseCode = purchaseUpdates.receive()
        val code = responseCode.responseCode
        val reason = "onPurchasesUpdated; response code: $code"
        when (code) {
            // Only OK returns normally: the in-progress flag is cleared and a state refresh is
            // requested.
            BillingClient.BillingResponseCode.OK -> {
                purchaseInProgress = false
                setPurchaseStateFlag(true)
                return
            }
            // A dropped connection is recorded and a reconnect starts before the throw below.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                ErrorReporter.recordException(BRException(responseCode))
                connectBilling()
            }
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR -> {
            }
            // Clears the refresh request, then throws like the other failures.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                setPurchaseStateFlag()
            }
            else -> {
                ErrorReporter.recordException(BRException(responseCode))
            }
        }
        // Every code except OK ends in this throw, so a caller sees each failure as a BRException.
        throw BRException(responseCode)
    }

    internal fun startQuickPurchase(reference: WeakReference<View>, entryPoint: PurchaseEntryPoint) {
        // The quick purchase runs against an activity through the tracker, and the view is held
        // weakly.
        app.activityTracker.runWithActivity(QuickPurchaseFlowLambda(this, reference, entryPoint))
    }

    fun getPromoButton(isGeneralUpgrade: Boolean, entryPoint: PurchaseEntryPoint): PromoButton {
        val state = getPurchaseState()
        // freeAccess is used as "can still buy pro": when it is false, the button shows the plain
        // pro title, with no subtitle and no analytics event.
        val canPurchase = state.freeAccess
        val onClick: (View) -> Unit = { view ->
            val quickPurchase = !isGeneralUpgrade &&
                (DevSettings.isDeveloperMode() || (remoteConfig.getBoolean("enable_quick_purchase") ?: false))
            if (quickPurchase) {
                startQuickPurchase(WeakReference(view), entryPoint)
            } else {
                openPurchaseScreen(view, entryPoint)
            }
        }
        if (!canPurchase) {
            return PromoButton(this.context.getText(R.string.purchase_pro_title), null, onClick)
        }
        app.analytics.logEvent("show_purchase_screen_button")
        // Config value, 2 when unset; it picks the subtitle style below.
        val version: Number = remoteConfig.getLong("purchase_screen_button_version")?.toInt() ?: 2
        val titleRes = if (!isGeneralUpgrade) R.string.purchase_pro_unlock_feature else R.string.purchase_pro_title
        val title = this.context.getString(titleRes)
        val offer = getActiveOffer()
        // E.g. version 1 with an offer gives the joined special-offer text. Version 3 with an
        // offer skips both offer branches and falls through to the free-week text when a trial is
        // available, or else to null.
        val subtitle: CharSequence? = if (offer != null && version == 1) {
            this.context.concatStrings(
                R.string.concatenation_dot,
                R.string.purchase_special_offer,
                R.string.button_tap_to_learn_more
            )
        } else if (offer != null && version == 2) {
            offer.description
        } else if (state.isTrialAvailable) {
            this.context.getString(R.string.sub_button_free_week)
        } else {
            null
        }
        return PromoButton(title, subtitle, onClick)
    }

    private fun shouldShowPromo(): Boolean {
        // All five checks must pass: the config switch is on, an offer is active, onboarding bit 4
        // is not set, the billing client is ready and the user is not pro.
        return remoteConfig.getBoolean("show_pro_promotion_in_home") == true &&
            getActiveOffer() != null &&
            (app.preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0L) and 4L) != 4L &&
            isBillingConnected() &&
            !getPurchaseState().isPro
    }

    fun openPurchaseScreen(view: View?, b1: PurchaseEntryPoint) {
        val analytics = app.analytics
        if (getPurchaseState().freeAccess) {
            analytics.logEvent("pro_activity_open")
            // Each entry point adds its own analytics event, except UNKNOWN, which logs only the
            // general one.
            val eventFilter = when (b1) {
                PurchaseEntryPoint.UNKNOWN -> null
                PurchaseEntryPoint.DETAILS -> "pro_activity_open_from_details"
                PurchaseEntryPoint.HSI_SETTINGS -> "hsi_open_settings"
                PurchaseEntryPoint.BOTTOM_HSI -> "pro_activity_open_from_bottom_hsi"
                PurchaseEntryPoint.FEATURE_PREVIEW -> "pro_activity_open_from_feature_preview"
                PurchaseEntryPoint.SETTINGS -> "pro_activity_open_from_settings"
            }
            if (eventFilter != null) {
                analytics.logEvent(eventFilter)
            }
        } else {
            analytics.logEvent("pro_activity_purchased_open")
        }

        // With a view, the stored context starts the screen, so task flags are added. The view's
        // bounds feed a clip reveal animation, and a bottom slide is used when no reveal options
        // are made.
        if (view != null) {
            val intent = PurchaseProActivity.newIntent(context)
            val launchContext = context
            intent.addTaskFlags()
            intent.sourceBounds = view.screenBounds
            val options = ViewAnimations.makeClipRevealOptions(view) ?: ViewAnimations.makeSlideInBottomOptions(launchContext)
            try {
                launchContext.startActivity(intent, options)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(launchContext)
            } catch (e: Exception) {
                ErrorReporter.reportUnknownError(launchContext, e)
            }
        } else {
            // Without a view, a tracked activity starts the screen with slide transitions, but
            // only while its weak reference still holds. sourceBounds is null here, since view is
            // null.
            app.activityTracker.runWithActivity { reference: WeakReference<BaseActivity> ->
                val activity: Activity? = reference.get()
                if (activity != null) {
                    val intent = PurchaseProActivity.newIntent(context)
                    intent.sourceBounds = view?.screenBounds
                    activity.startActivity(intent)
                    activity.overridePendingTransition(
                        R.anim.slide_in_bottom,
                        R.anim.slide_out_top
                    )
                }
            }
        }
    }

    fun getActiveOffer(): PromotionOffer? {
        // The offer lookup is delegated to OfferBuilder; cards, buttons and the pro screen all
        // read the active offer through this method.
        return offerProvider.findActiveOffer()
    }

    class PromoButton(
        val title: CharSequence,
        val subtitle: CharSequence?,
        val onClick: (View) -> Unit
    )

    fun connectBilling() {
        /**
         * Connection attempts go through BillingConnection, whose callback in init runs on
         * success.
         */
        billingConnection.tryConnect()
    }

    // The names the rest of the app calls the purchase model's members by (PurchaseModel is this class)
    val state: PurchaseFlags
        get() = getPurchaseState()
    val premiumState: PurchaseFlags
        get() = getPurchaseState()
    val proState: PurchaseFlags
        get() = getPurchaseState()
    val license: PurchaseFlags
        get() = getPurchaseState()
    val preferenceStore: PurchaseFlags
        get() = getPurchaseState()
    val stateStore: PurchaseFlags
        get() = getPurchaseState()
    val currentPromo: PromotionOffer?
        get() = getActiveOffer()
    val promoSkus: PeriodSkus<String>
        get() = getProSkus()
    val purchaseEntry: CharSequence
        get() = getUpgradeText()

    /**
     * These aliases all return the same atomic snapshot as getPurchaseState.
     */
    fun getFlags(): PurchaseFlags = getPurchaseState()

    fun proStatus(): PurchaseFlags = getPurchaseState()

    fun isPro(): Boolean = getPurchaseState().isPro

    fun addPurchaseListenerOrNotify(listener: PurchaseStateListener) = addPurchaseListener(listener, true)

    fun openPro(view: View?, entryPoint: PurchaseEntryPoint) = openPurchaseScreen(view, entryPoint)

    fun setPurchase(view: View?, entryPoint: PurchaseEntryPoint) = openPurchaseScreen(view, entryPoint)

    fun showPurchase(view: View?, entryPoint: PurchaseEntryPoint) = openPurchaseScreen(view, entryPoint)

    fun showPurchaseDialog(view: View?, entryPoint: PurchaseEntryPoint) = openPurchaseScreen(view, entryPoint)

    fun createPromoButton(isGeneralUpgrade: Boolean, entryPoint: PurchaseEntryPoint): PromoButton =
        getPromoButton(isGeneralUpgrade, entryPoint)

    fun getSkuType(sku: String): String? = skuTypeFor(sku)

    /**
     * Starts a new purchase, never a subscription change, since no old purchase is passed.
     */
    @Throws(BRException::class)
    suspend fun launchBillingFlow(activity: Activity, details: SkuDetails) = launchPurchaseFlow(activity, details)

    // Billing went away while a purchase was acknowledged: connect again
    fun onAcknowledged() = connectBilling()

    // The "demo" secret command: the home screen shows what the current purchases unlock, so the purchase state
    // is read again; a demo never unlocks pro by itself.
    fun enableDemo() = setPurchaseStateFlag(true)

    // The plan length of a SkuDetails subscription period (ISO 8601, e.g. P1M); in-app products have none
    fun getPeriodType(subscriptionPeriod: String?): PurchasePeriod? {
        // A null or empty period counts as LIFETIME, four weeks counts as MONTHLY and twelve
        // months as YEARLY; e.g. "P3M" or "P1W" gives null.
        return when (subscriptionPeriod) {
            null, "" -> PurchasePeriod.LIFETIME
            "P1M", "P4W" -> PurchasePeriod.MONTHLY
            "P1Y", "P12M" -> PurchasePeriod.YEARLY
            else -> null
        }
    }

    /**
     * A private extension that routes notificationCenter to homeNotifications inside this class;
     * if FullCoreComponent had a member of that name, Kotlin would call the member instead.
     */
    private val FullCoreComponent.notificationCenter: HomeNotificationCenter
        get() = homeNotifications

    fun openManageSubscription() = openSubscriptionSettings()

    // Reads Google Play's purchases again (connecting to billing first when needed)
    fun refresh() {
        // When billing is not yet connected, the connect callback in init runs queryPurchases
        // instead.
        if (ensureBillingConnected()) {
            billingFlow.queryPurchases()
        }
    }

    // The running promotion, as the pro screen shows it
    val promotion: PromotionOffer?
        get() = getActiveOffer()

    fun retry() = retryVerification()

    // The failed verification the pro screen reports, if any
    val purchaseError: PurchaseError?
        get() = getLastError()?.let { PurchaseError(it) }

    /**
     * Exposes the PVException's code and message to the pro screen; a null message reads as an
     * empty string.
     */
    class PurchaseError(val purchase: PVException) {
        val code: Int
            get() = purchase.code
        val message: String
            get() = purchase.message ?: ""
    }

    /**
     * The JvmName keeps this getter from taking the JVM name getPurchaseState, which the function
     * of that name already uses.
     */
    @get:JvmName("purchaseStateFlags")
    val purchaseState: PurchaseFlags
        get() = getPurchaseState()

    // The activities of the app, as the purchase flow reaches the current one
    private val FullCoreComponent.activityTracker: ActivityEventHub
        get() = appConfig

    // The HTTP client of the purchase server's requests (the component's own, once it has one); a base URL set
    // under PURCHASE_API_URL (a stand-in server) takes the place of https://launcher.example/api
    internal val purchaseHttpClient: OkHttpClient by lazy {
        // The base URL preference is read again on each request, so a change takes effect without
        // building a new client.
        OkHttpClient.Builder().addInterceptor { chain ->
            val base = app.preferences.getString("dralalio.launcher.key.PURCHASE_API_URL", null)?.toHttpUrlOrNull()
            val request = chain.request()
            // Only requests to the built-in purchase host are rewritten, and only their scheme,
            // host and port change; path, query, headers and body stay the same.
            chain.proceed(if (base == null || request.url.host != "launcher.example") request else request.newBuilder()
                .url(request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()).build())
        }.build()
    }

    /**
     * Like notificationCenter, this extension applies only where FullCoreComponent has no
     * httpClient member of its own.
     */
    private val FullCoreComponent.httpClient: OkHttpClient
        get() = purchaseHttpClient

    /**
     * runWithActivity forwards the action to the hub's notifyActivities, which receives the
     * activity as a weak reference.
     */
    private fun ActivityEventHub.runWithActivity(action: (WeakReference<BaseActivity>) -> Unit) = notifyActivities(action)

    companion object
}
