package dralalio.launcher.purchase

import android.content.Context
import android.util.Log
import android.view.View
import app.launcher.ErrorReporter
import app.launcher.OnboardingFlags
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.BRException

/** Developer mode: a debuggable build of the app. */
object DevSettings {
    /**
     * Reads only the build's debuggable flag; nothing at run time turns it on.
     */
    fun isDeveloperMode(): Boolean = LauncherApplication.isDebuggable()
}

/** A card the home screen shows for the purchase model: a text, an optional button text, an icon and a tap action. */
class HomeNotification(
    val host: Host,
    val textRes: Int = 0,
    text: CharSequence? = null,
    val buttonTextRes: Int = 0,
    val iconRes: Int = 0,
    val onClick: (HomeNotification, View) -> Unit
) {
    /**
     * Resolved once, at construction: an explicit text wins, then textRes. With neither, the text
     * is empty.
     */
    val text: CharSequence = text ?: if (textRes != 0) host.app.context.getText(textRes) else ""

    /** Where the card is shown. */
    interface Host {
        val app: FullCoreComponent
    }

    fun click(view: View) = onClick(this, view)
}

/** Makes the home notifications of one kind, when they apply. */
interface NotificationProvider {
    fun matches(type: NotificationType): Boolean

    fun createNotification(type: NotificationType, host: HomeNotification.Host): HomeNotification
}

/** Which providers have a home notification to show, by type; listeners hear of each change. */
class HomeNotificationCenter {
    /**
     * Keeps the order in which types first became active, so cards come out in that order. Putting
     * a type again keeps its place.
     */
    private val active = LinkedHashMap<NotificationType, NotificationProvider>()
    private val listeners = ArrayList<() -> Unit>()

    /** Asks the provider again whether its notification of this type applies. */
    fun update(type: NotificationType, provider: NotificationProvider) {
        // put returns the previous provider. A change is a different provider instance for the
        // type, or the removal of one that was there. Putting the same provider again tells no
        // listener.
        val changed = if (provider.matches(type)) active.put(type, provider) !== provider else active.remove(type) != null
        if (changed) {
            // The list is iterated directly, so a listener must not add or remove listeners while
            // it is being called.
            listeners.forEach { it() }
        }
    }

    fun createNotifications(host: HomeNotification.Host): List<HomeNotification> =
        active.map { (type, provider) -> provider.createNotification(type, host) }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
}

/**
 * The onboarding flags are the billingFlow object seen through its OnboardingFlags type.
 */
internal val FullCoreComponent.onboardingFlags: OnboardingFlags
    get() = billingFlow

/** Two strings put together with a format of two arguments (e.g. R.string.concatenation_dot). */
fun Context.concatStrings(formatRes: Int, firstRes: Int, secondRes: Int): String =
    getString(formatRes, getText(firstRes), getText(secondRes))

/**
 * The same as concatStrings, for callers that pass the context explicitly.
 */
fun joinStrings(context: Context, formatRes: Int, firstRes: Int, secondRes: Int): String =
    context.concatStrings(formatRes, firstRes, secondRes)

fun logWarning(e: Throwable, message: String) {
    Log.w("Purchase", message, e)
}

fun reportBillingError(e: BRException) = ErrorReporter.recordException(e)

/**
 * For example, code 3 with debug message "x" gives "response code 3: x".
 */
fun describeBillingResult(result: BillingResult): String =
    "response code ${result.responseCode}: ${result.debugMessage}"

/** A purchase for the logs: token, time, state and acknowledgement. */
fun Purchase.describe(): String =
    "${GooglePurchaseInfo(this).describe()}--S$purchaseState--A$isAcknowledged"
