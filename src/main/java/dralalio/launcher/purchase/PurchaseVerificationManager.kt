/*
 * Keeps a local database of purchase entitlements in step with the billing client's purchases, and
 * runs a background loop that refreshes server tokens and acknowledges purchases. updatePurchases
 * reads the billing client's purchases on the main thread and, when they differ from the last read
 * or a force is asked, launches CompareVerifyCoroutine with them. startPurchaseVerification
 * retries refreshJwtAndAcknowledgePurchases on the IO dispatcher with growing delays, recording
 * lastError, refreshRequested and permanentFailure. updateRestoreState folds those into the
 * restoring flag and the store's warning state. Each entitlement's state is an integer bit set
 * kept in the DAO, which syncPurchases, updateJwt and trackPurchaseEvents each rewrite in part.
 */
package dralalio.launcher.purchase

import android.content.Context
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.core.LauncherState
import dralalio.launcher.core.entitlements
import dralalio.launcher.util.BRException
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PVException
import dralalio.launcher.util.SwitchCaseException
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.auth0.android.jwt.JWT
import app.launcher.ErrorReporter
import app.launcher.logError
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class PurchaseVerificationManager(
    appCore : FullCoreComponent,
    api : PurchaseStateStore,
    billingClient : BillingClient
) {

    internal val appCore : FullCoreComponent = appCore
    internal val api : PurchaseStateStore = api
    // the billing client the store holds now (a test may hand the store its own)
    internal val billingClient : BillingClient get() = api.billingClient
    internal val purchaseDao : PurchaseDao = appCore.database.purchaseDao()

    private val context: Context = appCore.context
    /**
     * Last list read by updatePurchases, compared by equality so an unchanged billing result is
     * not reprocessed; because it starts empty, a first empty read without force does nothing.
     */
    private var lastPurchases: List<Purchase> = Collections.emptyList()

    /**
     * True from the start of startPurchaseVerification until its loop ends, whether or not it
     * succeeded.
     */
    var verificationPending = false
    /**
     * Set after four failures, while waiting out a permanent failure, and when the loop ends
     * without success; updateRestoreState reads it.
     */
    var refreshRequested = false
    /**
     * True only while the loop is suspended waiting for retry().
     */
    var permanentFailure = false

    /**
     * Written only by updateRestoreState.
     */
    var restoring = false
        private set

    var lastError: PVException? = null
    /**
     * Only one verification loop runs at a time: starting a new one cancels this job first.
     */
    private var verificationJob: Job? = null

    companion object {
        private const val RESTORED_KEY = "dralalio.launcher.key.BPixDkGG9H"
    }

    /**
     * The observer is registered forever and never removed, so this instance stays subscribed to
     * every change of the purchase table.
     */
    init {
        purchaseDao.observeAll().observeForever(PurchasesObserver(this))
    }

    /**
     * Product types come from all entitlements, but noSubscription looks only at active ones; e.g.
     * an expired subscription plus an active IAP gives hasProSub true and noSubscription true.
     * autoRenewing is true if any entitlement, active or not, has bit 0x40.
     */
    internal fun computeFlags(result: EntitlementResolver.Result): PurchaseFlags {
        val products = result.entitlements.map { api.getProductType(it.sku) }
        val hasProIap = products.contains(ProProductType.PRO_IAP) && !DebugSettings.hideProIap
        val hasProSub = products.contains(ProProductType.PRO_SUB) && !DebugSettings.hideProSub
        val autoRenewing = result.entitlements.any { (it.getFlags() and 0x40) == 64 }
        val hasPending = result.pendingEntitlements.isNotEmpty()
        val noSubscription = result.activeEntitlements.none { api.getProductType(it.sku) == ProProductType.PRO_SUB } ||
                DebugSettings.forceNoSubscription
        return PurchaseFlags(hasProIap, hasProSub, autoRenewing, hasPending, noSubscription)
    }

    // bit 0x01: purchased, 0x02: acknowledged, 0x40: auto-renewing
    private fun flagsOf(purchase: Purchase): Int {
        // In the billing library's PurchaseState, 1 is PURCHASED and 2 is PENDING, so a pending
        // purchase gets no 0x01 bit.
        var flags = if (purchase.purchaseState == 1) 1 else 0
        if (purchase.isAcknowledged) {
            flags = flags or 2
        }
        return if (purchase.isAutoRenewing) flags or 0x40 else flags
    }

    /**
     * Returns false early for entitlements that are flagged 16, waiting on a restore or inactive,
     * since no token is fetched for them.
     */
    private fun needsJwtRefresh(entitlement: PurchaseEntitlement): Boolean {
        if (entitlement.hasFlag16() || entitlement.isRestorePending || !entitlement.isActive()) {
            return false
        }
        if (entitlement.hasFlag8() && !entitlement.hasFlag32()) {
            return true
        }
        // A missing token, one that fails to parse, or one without an exp or iat claim always asks
        // for a refresh.
        val jwt = entitlement.getJwt() ?: return true
        val decoded = try {
            JWT(jwt)
        } catch (e: Exception) {
            e.logError()
            return true
        }
        val expiresAt = decoded.expiresAt ?: return true
        val expires = expiresAt.time
        val issuedAt = decoded.issuedAt ?: return true
        val issued = issuedAt.time
        val now = System.currentTimeMillis()
        // Inside the token's validity window, an entitlement with hasFlag32 keeps its token.
        if (issued <= now && now <= expires) {
            if (entitlement.hasFlag32()) {
                return false
            }
            // refresh once 80% of the token lifetime has passed
            val refreshAfter = (expires - (expires - issued) * 0.19999999999999996).toLong()
            val message = "token will be refreshed after " + Date(refreshAfter)
            return now > refreshAfter
        }
        // Reached when the token is not yet valid (issued in the future) or has expired.
        return true
    }

    // returns the entitlement flags after sending the analytics events that are still due
    private fun trackPurchaseEvents(entitlement: PurchaseEntitlement): Int {
        // Bit 0x200 records that the first purchase events were sent and 0x100 that the
        // subscription was last seen in a free trial.
        var flags = entitlement.getFlags()
        val tracked = (flags and 0x200) == 512
        // Already tracked and not in a free trial: nothing more can be reported, so the flags are
        // returned unchanged.
        if (tracked && (flags and 0x100) != 256) {
            return flags
        }
        val analytics = appCore.analytics
        // For an IAP the events go out only when trackable, but 0x200 is set either way so the
        // check is not repeated.
        if (api.getProductType(entitlement.sku) == ProProductType.PRO_IAP) {
            if (entitlement.isTrackable) {
                analytics.logEvent("pro_unlocked")
                analytics.logEvent("pro_paid")
                analytics.logEvent("pro_iap_paid")
            }
            flags = flags or 0x200
        } else if ((flags and 0x40) == 64) {
            val response: PurchaseInfoResponse? = try {
                api.fetchPurchaseInfo(appCore.apiClient(), appCore.apiConfig(), entitlement)
            } catch (e: PVException) {
                e.logError()
                null
            }
            if (response != null) {
                val wasFreeTrial = (flags and 0x100) == 256
                val freeTrial = response.isFreeTrial
                val yearly = api.getPurchasePeriod(entitlement.sku) == PurchasePeriod.YEARLY
                // First time seen: either the free-trial events or the paid events are sent, then
                // 0x200 is set.
                if (!tracked) {
                    if (entitlement.isTrackable) {
                        if (freeTrial) {
                            analytics.logEvent("pro_sub_started_free_trial")
                            analytics.logEvent("pro_unlocked")
                        } else {
                            analytics.logEvent("pro_sub_paid")
                            if (yearly) {
                                analytics.logEvent("pro_sub_yearly_paid")
                            }
                            analytics.logEvent("pro_paid")
                            analytics.logEvent("pro_unlocked")
                        }
                    }
                    flags = flags or 0x200
                } else if (wasFreeTrial && !freeTrial) {
                    analytics.logEvent("pro_sub_paid")
                    if (yearly) {
                        analytics.logEvent("pro_sub_yearly_paid")
                    }
                    analytics.logEvent("pro_paid")
                }
                flags = if (freeTrial) flags or 0x100 else flags and 0x100.inv()
            }
        }
        return flags
    }

    private fun toPurchaseInfo(record: PurchaseHistoryRecord): PurchaseEntitlement {
        // A history record has no order id or token, so the entry gets an empty orderId, a null
        // JWT and flags 15, which is 0x01 | 0x02 | 0x04 | 0x08.
        return PurchaseEntitlement(record.purchaseToken, record.skus.first(), record.purchaseTime, "", null, 15)
    }

    private fun processPurchases(purchases: List<Purchase>) {
        // Must be called on the main thread; the work itself runs in the launched coroutine.
        LauncherUtil.checkMainThread()
        appCore.launch(block = CompareVerifyCoroutine(this, purchases))
    }

    // updates the stored entitlements from the billing client's purchases; returns whether anything changed
    internal fun syncPurchases(purchases: List<Purchase>): Boolean {
        // Purchases and stored entitlements are paired by purchase token only, through
        // isSamePurchase.
        val stored = purchaseDao.getAll()
        val matched = purchases.mapNotNull { purchase ->
            val entitlement = stored.firstOrNull { isSamePurchase(purchase, it) }
            if (entitlement != null) Pair(purchase, entitlement) else null
        }
        val added = purchases.filter { purchase -> stored.none { isSamePurchase(purchase, it) } }
        val missing = stored.filter { entitlement -> purchases.none { isSamePurchase(it, entitlement) } }
        var changed: Boolean
        if (added.isNotEmpty()) {
            val entries = added.map { purchase ->
                PurchaseEntitlement(purchase.purchaseToken, purchase.skus.first(), purchase.purchaseTime, purchase.orderId,
                        null, flagsOf(purchase))
            }
            // A failed insert is reported, yet still counts as a change.
            try {
                purchaseDao.insertAll(entries)
            } catch (e: Exception) {
                ErrorReporter.recordException(e)
            }
            changed = true
        } else {
            changed = false
        }
        // A stored entitlement the billing client no longer returns gets bit 0x08; once it has
        // that flag, it counts as a change only while it is still active, not restore-pending and
        // not hasFlag16.
        for (entitlement in missing) {
            if (entitlement.hasFlag8()) {
                if (!entitlement.isActive() || entitlement.isRestorePending || entitlement.hasFlag16()) {
                    continue
                }
            } else {
                try {
                    purchaseDao.updateFlags(entitlement.purchaseToken, entitlement.getFlags() or 8)
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                }
            }
            changed = true
        }
        for ((purchase, entitlement) in matched) {
            if (purchase.skus.first() != entitlement.sku) {
                IllegalStateException("sku changed from: " + purchase.skus.first() + " to " + entitlement.sku).logError()
                try {
                    purchaseDao.updateSku(purchase.purchaseToken, purchase.skus.first())
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                }
                changed = true
            }
            if (purchase.orderId != entitlement.orderId) {
                try {
                    purchaseDao.updateOrderId(purchase.purchaseToken, purchase.orderId)
                } catch (e: Exception) {
                }
            }
            if (purchase.purchaseTime != entitlement.purchaseTime) {
                try {
                    purchaseDao.updateTimestamp(purchase.purchaseToken, purchase.purchaseTime)
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                }
            }
            val oldFlags = entitlement.getFlags()
            // Only bits 0x04 and 0x80 of the stored flags survive; 0x01, 0x02 and 0x40 come from
            // the purchase. Example: stored 0x47 and a purchase that stopped auto-renewing give
            // 0x07.
            val newFlags = oldFlags and 0x84 or flagsOf(purchase)
            if (newFlags != oldFlags) {
                val message = "Flags changed: " + entitlement.getFlags() + " > " + newFlags
                var updated = false
                try {
                    purchaseDao.updateFlags(purchase.purchaseToken, newFlags)
                    updated = true
                } catch (e: Exception) {
                }
                // Cancellation events go out only when the write succeeded and the auto-renew bit
                // went from set to cleared.
                if (updated && (newFlags and 0x40) != 64 && (oldFlags and 0x40) == 64) {
                    if ((newFlags and 0x100) == 256) {
                        appCore.analytics.logEvent("pro_sub_cancelled_free_trial")
                    }
                    appCore.analytics.logEvent("pro_sub_cancelled")
                }
                changed = true
            }
            // A purchased entitlement whose token is due for a refresh counts as a change so that
            // verification runs.
            if ((newFlags and 1) == 1 && (newFlags and 0x10) != 16 && needsJwtRefresh(entitlement)) {
                changed = true
            }
            // A purchased but unacknowledged purchase needs verification; a pending one loses any
            // stored JWT; any other state is logged.
            when (purchase.purchaseState) {
                1 -> if (!purchase.isAcknowledged) {
                    changed = true
                }
                2 -> if (entitlement.getJwt() != null) {
                    try {
                        purchaseDao.updateJwt(purchase.purchaseToken, null)
                        changed = true
                    } catch (e: Exception) {
                        ErrorReporter.recordException(e)
                    }
                }
                else -> SwitchCaseException(purchase.purchaseState).logError()
            }
        }
        if (DebugSettings.simulateVerificationError) {
            return true
        }
        return changed
    }

    private fun isSamePurchase(purchase: Purchase, entitlement: PurchaseEntitlement): Boolean {
        return purchase.purchaseToken == entitlement.purchaseToken
    }

    fun checkPurchases(state: LauncherState): PurchaseFlags {
        return computeFlags(EntitlementResolver.resolve(this.api, this.appCore, state.entitlements, true))
    }

    /**
     * restoring is true only when the state is unlocked (or a debug error is simulated), a refresh
     * was requested and an error is recorded; otherwise the recorded error is dropped.
     */
    fun updateRestoreState() {
        LauncherUtil.checkMainThread()
        restoring = (DebugSettings.simulateVerificationError || api.getPurchaseState().isUnlocked()) &&
                refreshRequested && lastError != null
        if (!restoring) {
            lastError = null
        }
        api.updateWarningState()
    }

    fun startPurchaseVerification() {
        var retryDelay = 1000L
        var retryableFailures = 0
        var failures = 0
        verificationPending = true
        refreshRequested = false
        updateRestoreState()
        verificationJob?.cancel()
        // At most six attempts. Delays double from 1000 ms up to 16000 ms: 1000, 2000, 4000, 8000,
        // 16000, 16000. A retryable error first raises the delay to at least 6000 ms.
        verificationJob = appCore.launch {
            var verificationSuccessful = false
            val maxAttempts = 6
            var attempt = 0
            while (attempt < maxAttempts) {
                try {
                    val message = "refreshJwtAndAcknowledgePurchases (attempt #$attempt)"
                    withContext(Dispatchers.IO) {
                        refreshJwtAndAcknowledgePurchases()
                    }
                    verificationSuccessful = true
                    break
                } catch (e: PVException) {
                    val message = "Verification failed: $e"
                    failures++
                    if (e.retryable) {
                        // wait longer for retryable errors and give up after the second one
                        if (retryDelay < 6000L) {
                            retryDelay = 6000L
                        }
                        // The second retryable failure leaves the loop at once, before lastError
                        // is updated or any further delay.
                        if (++retryableFailures >= 2) {
                            break
                        }
                    }
                    lastError = e
                    if (failures >= 4) {
                        refreshRequested = true
                        updateRestoreState()
                    }
                    if (e.isPermanent) {
                        permanentFailure = true
                        refreshRequested = true
                        updateRestoreState()
                        // Suspends until retry() completes the current deferred; afterwards the
                        // loop delays and counts this as an attempt.
                        appCore.retrySignal().await()
                        permanentFailure = false
                        refreshRequested = false
                        updateRestoreState()
                    } else {
                        e.logError()
                    }
                }
                delay(retryDelay)
                retryDelay = (retryDelay * 2.0).toLong().coerceAtMost(16000L)
                attempt++
            }
            val message = "finishing verification: verificationSuccessful=$verificationSuccessful"
            verificationPending = false
            if (verificationSuccessful) {
                lastError = null
            } else {
                refreshRequested = true
            }
            updateRestoreState()
        }
    }

    fun restorePurchasesIfNeeded() {
        // The key is stored only after a restore that found work, so a run that finds nothing is
        // repeated at the next call.
        if (appCore.preferences.getBoolean(RESTORED_KEY, false)) {
            return
        }
        appCore.launch {
            try {
                if (restorePurchasesSuspend()) {
                    val editor = appCore.preferences.edit()
                    editor.putBoolean(RESTORED_KEY, true)
                    editor.apply()
                }
            } catch (e: BRException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Records from both SKU types whose SKU is not stored (matched by SKU, not token) become new
     * entries, and stored restore-pending entries are retried. With neither, it returns false and
     * writes nothing; otherwise it forces a purchase update.
     */
    suspend fun restorePurchasesSuspend(): Boolean {
        val history = getPurchaseHistory()
        val stored = withContext(Dispatchers.IO, PurchasesQueryCoroutine(this))
        val newEntries = AtomicReference<List<PurchaseEntitlement>?>(
            history.filter { record -> stored.none { record.skus.first() == it.sku } }.map { toPurchaseInfo(it) }
        )
        val pendingEntries = AtomicReference<List<PurchaseEntitlement>?>(
            stored.filter { it.isRestorePending }
        )
        if (newEntries.get()!!.isEmpty() && pendingEntries.get()!!.isEmpty()) {
            return false
        }
        withContext(Dispatchers.IO, RestorePurchasesCoroutine(this, newEntries, pendingEntries))
        updatePurchases(true)
        return true
    }

    internal suspend fun getPurchaseHistory(): List<PurchaseHistoryRecord> {
        // The two queries run one after the other; an exception from either ends the call.
        val inapp = queryPurchaseHistory("inapp")
        return inapp + queryPurchaseHistory("subs")
    }

    internal suspend fun queryPurchaseHistory(skuType: String): List<PurchaseHistoryRecord> {
        // Suspends until PurchaseHistoryListener resumes the continuation with the records or a
        // BRException.
        return suspendCancellableCoroutine<List<PurchaseHistoryRecord>> { continuation ->
            billingClient.queryPurchaseHistoryAsync(skuType, PurchaseHistoryListener(continuation))
        }
    }

    fun getAllPurchases(): List<Purchase> {
        // An unready client yields an empty list, which updatePurchases compares like any other
        // result.
        if (!billingClient.isReady) {
            return emptyList()
        }

        // A null purchase list from either query is treated as empty.
        val inapp = billingClient.queryPurchases("inapp").purchasesList ?: emptyList()
        val subs = billingClient.queryPurchases("subs").purchasesList

        return inapp + (subs ?: emptyList())
    }

    fun updatePurchases(force: Boolean = false) {
        LauncherUtil.checkMainThread()
        val purchases = getAllPurchases()
        if (purchases != lastPurchases || force) {
            lastPurchases = purchases
            processPurchases(purchases)
        }
    }

    /**
     * Must run off the main thread. Acknowledgement runs on Main because verifyPurchase requires
     * it. Any exception stops the remaining entitlements and reaches the verification loop.
     */
    internal suspend fun refreshJwtAndAcknowledgePurchases() {
        LauncherUtil.checkNotMainThread()
        val purchases = purchaseDao.getAll()
        if (DebugSettings.simulateVerificationError && !purchases.isEmpty()) {
            throw PVException(7, purchases.first(), RuntimeException("This is a test."))
        }

        // Only active, not restore-pending, not flag-16 entitlements are considered.
        val active = purchases.filter { it.isActive() && !it.isRestorePending && !it.hasFlag16() }.toList()
        var toAcknowledge = active.filter { !it.isAcknowledged() && it.getJwt() != null && !it.hasFlag8() }
        val toRefreshJwt = active.filter { needsJwtRefresh(it) }
        val message = "refreshJwtAndAcknowledgePurchases: toAcknowledge: $toAcknowledge, toRefreshJwt: $toRefreshJwt"
        if (!toAcknowledge.isEmpty()) {
            withContext(Dispatchers.Main) {
                for (entitlement in toAcknowledge) {
                    verifyPurchase(entitlement)
                }
            }
        }
        if (toRefreshJwt.isEmpty()) {
            return
        }
        // One device identity is built and shared by all refreshes in this pass.
        val deviceInfo = DeviceIdentity.create(context, appCore.preferences)
        for (entitlement in toRefreshJwt) {
            val updated = updateJwt(entitlement, entitlement.getJwt(), deviceInfo)
            if (!entitlement.isAcknowledged() && updated) {
                // An entitlement that got a new token but is still unacknowledged is passed to
                // OpenQuickPurchaseFlowCoroutine on the main thread.
                withContext(Dispatchers.Main, OpenQuickPurchaseFlowCoroutine(entitlement, this, deviceInfo))
            }
        }
    }

    /**
     * Fails with code 6 for an entitlement with flag 8, and with code 8 when no current purchase
     * has its SKU; purchases are matched by first SKU, not token.
     */
    internal suspend fun verifyPurchase(entitlement: PurchaseEntitlement) {
        LauncherUtil.checkMainThread()
        check(!entitlement.isRestorePending)
        if (entitlement.hasFlag8()) {
            throw PVException(6, entitlement, RuntimeException("not cached"))
        }

        val purchase = getAllPurchases().firstOrNull { it.skus.first() == entitlement.sku }
        if (purchase == null) {
            throw PVException(8, entitlement, null)
        }
        if (!purchase.isAcknowledged && purchase.purchaseState == 1) {
            tryAcknowledgePurchase(purchase)
        }
    }

    internal suspend fun tryAcknowledgePurchase(purchase: Purchase) {
        val message = "tryAcknowledgePurchase: " + purchase.describe()
        // Precondition: the purchase is PURCHASED and not yet acknowledged; callers check both
        // before calling.
        check(!purchase.isAcknowledged && purchase.purchaseState == 1)
        // Suspends until AcknowledgeListener resumes or fails the continuation.
        suspendCancellableCoroutine<Unit> { continuation ->
            val params = AcknowledgePurchaseParams.newBuilder()
            params.setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(params.build(),
                    AcknowledgeListener(continuation, this@PurchaseVerificationManager, purchase))
        }
    }

    @Throws(PVException::class)
    internal suspend fun updateJwt(
        entitlement: PurchaseEntitlement,
        jwt: String?,
        deviceInfo: DeviceIdentity.Info
    ): Boolean {
        // Precondition: active and not restore-pending, which the callers' filters ensure.
        check(entitlement.isActive() && !entitlement.isRestorePending)
        try {
            val newJwt = JwtService.fetchJwt(appCore.apiClient(), appCore.apiConfig(), entitlement, jwt, deviceInfo)
            // The history check fails with code 10 when the SKU type is unknown and code 9 when
            // the SKU is absent or the query fails.
            if (entitlement.hasFlag8() && newJwt != null) {
                // a removed purchase must still show up in the purchase history
                try {
                    val skuType = api.getSkuType(entitlement.sku) ?: throw PVException(10, entitlement, null)
                    val history = queryPurchaseHistory(skuType)
                    if (history.none { it.skus.first() == entitlement.sku }) {
                        throw PVException(9, entitlement, null)
                    }
                } catch (e: BRException) {
                    throw PVException(9, entitlement, e)
                }
            }
            if (entitlement.getJwt() != newJwt) {
                purchaseDao.updateJwt(entitlement.purchaseToken, newJwt)
            }
            // A null token for a purchase without flag 8 is an authorization failure (code 3);
            // with flag 8 it gets bit 0x10 and returns false, so it is skipped from then on.
            if (newJwt == null) {
                if (!entitlement.hasFlag8()) {
                    throw PVException(3, entitlement, HttpException(401))
                }
                purchaseDao.updateFlags(entitlement.purchaseToken, entitlement.getFlags() or 0x10)
                return false
            }
            // trackPurchaseEvents works from the entitlement read before the JWT write, and bit
            // 0x20 is then cleared after a success.
            var flags = trackPurchaseEvents(entitlement)
            if (entitlement.hasFlag32()) {
                flags = flags and 0x20.inv()
            }
            if (flags != entitlement.getFlags()) {
                purchaseDao.updateFlags(entitlement.purchaseToken, flags)
            }
            return true
        } catch (e: PVException) {
            // A retryable failure sets bit 0x20 before the exception is rethrown.
            if (e.retryable) {
                purchaseDao.updateFlags(entitlement.purchaseToken, entitlement.getFlags() or 0x20)
            }
            throw e
        } catch (e: CancellationException) {
            throw PVException(11, entitlement, e)
        } catch (e: Exception) {
            e.logError()
            throw PVException(5, entitlement, e)
        }
    }

    /**
     * Bridges the callback to a suspended caller; the continuation is held weakly, so a response
     * that arrives after it has been collected is dropped.
     */
    inner class PurchaseHistoryListener(
        continuation: CancellableContinuation<List<PurchaseHistoryRecord>>
    ) : PurchaseHistoryResponseListener {
        private var done = false
        private val continuationRef = WeakReference(continuation)

        override fun onPurchaseHistoryResponse(result: BillingResult, list: MutableList<PurchaseHistoryRecord>?) {
            // only the first response is handled
            if (done) {
                return
            }
            done = true
            // In the billing library, -1 is SERVICE_DISCONNECTED (which triggers a reconnect), 0
            // is OK, 2 is SERVICE_UNAVAILABLE and 6 is ERROR; the last two are not logged.
            val responseCode = result.responseCode
            if (responseCode != -1) {
                if (responseCode == 0) {
                    continuationRef.get()?.resume(list ?: emptyList())
                    return
                }
                if (responseCode != 2 && responseCode != 6) {
                    BRException(result).logError()
                }
            } else {
                api.connectBilling()
            }
            // Every response other than OK, including a disconnect, resumes the caller with a
            // BRException.
            continuationRef.get()?.resumeWithException(BRException(result))
        }
    }

    // The purchases the database last reported (PurchasesObserver), for reads on the main thread
    @Volatile
    internal var cachedPurchases: List<PurchaseEntitlement> = emptyList()

    // Completed by retry(): a verification that failed for good waits for it
    private var retryDeferred = CompletableDeferred<Unit>()

    /**
     * Returns the deferred current at the time of the call; a waiter keeps that one even after
     * retry() replaces it.
     */
    private fun FullCoreComponent.retrySignal(): CompletableDeferred<Unit> = retryDeferred

    // The JSON and HTTP client of the purchase server's requests
    private fun FullCoreComponent.apiClient(): Json = settings

    private fun FullCoreComponent.apiConfig(): OkHttpClient = api.purchaseHttpClient

    // The purchase model: its state, billing connection and SKU types
    internal val billingRepository: PurchaseStateStore
        get() = api

    // The stored purchases, as the restore and the acknowledgement use them
    internal val purchaseStore: PurchaseVerificationManager
        get() = this

    /**
     * These members only forward to the methods above, under other names.
     */
    fun getPurchaseFlags(state: LauncherState): PurchaseFlags = checkPurchases(state)

    internal fun toVerificationState(result: EntitlementResolver.Result): PurchaseFlags = computeFlags(result)

    fun getCachedPurchases(): List<PurchaseEntitlement> = cachedPurchases

    fun hasVerifiedPurchase(): Boolean = cachedPurchases.any { it.isValid }

    // Billing is connected: read its purchases and restore the purchase history once
    fun onConnected() {
        updatePurchases()
        restorePurchasesIfNeeded()
    }

    fun queryPurchases() = updatePurchases()

    fun refreshPurchases(force: Boolean) = updatePurchases(force)

    internal fun processPurchasesFor(purchases: List<Purchase>): Boolean = syncPurchases(purchases)

    // An acknowledgement went through: the warning state is worked out again
    internal fun updateBillingUnavailable() = updateRestoreState()

    // Lets a verification that failed for good try again
    fun retry() {
        // The deferred is swapped before completion, so a verification that fails for good again
        // waits on the new one.
        val signal = retryDeferred
        retryDeferred = CompletableDeferred()
        signal.complete(Unit)
    }

    internal fun save(purchases: List<PurchaseEntitlement>) {
        // Unlike syncPurchases, insert failures are not caught here and reach the caller.
        purchaseDao.insertAll(purchases)
    }

    // Acknowledges a purchase the server verified, with its new token when one is given
    internal suspend fun acknowledge(orderId: String, jwt: String?) {
        // Finds the entitlement by order id and returns silently when none matches. verifyPurchase
        // checks for the main thread, so callers must be on it. Failures are recorded in lastError
        // without calling updateRestoreState.
        val entitlement = withContext(Dispatchers.IO) { purchaseDao.getAll() }.firstOrNull { it.orderId == orderId } ?: return
        try {
            if (jwt != null) {
                withContext(Dispatchers.IO) { purchaseDao.updateJwt(entitlement.purchaseToken, jwt) }
            }
            verifyPurchase(entitlement)
        } catch (e: PVException) {
            lastError = e
            e.logError()
        }
    }
}
