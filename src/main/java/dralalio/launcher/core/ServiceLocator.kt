package dralalio.launcher.core

import app.launcher.AppManager
import app.launcher.IntentHelper
import app.launcher.LocationNavigator
import app.launcher.ShortcutCallback
import app.launcher.UsageManager
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.shortcut.ShortcutManager

open class ServiceLocator(context: CoreConfig.ComponentArgs) : FullCoreComponent(context) {

    val controller2 = IntentHelper(this)

    val navigator = LocationNavigator(this)

    val mediator = UsageManager(this)

    val preferenceStore2 = ShortcutCallback(this)

    /**
     * Property initializers run top to bottom, so this order matters. appManager needs
     * preferenceStore2, sesameManager needs appManager, and widgetManager needs all three.
     */
    val appManager = AppManager(this, preferenceStore2)

    val sesameManager = SesameIntegration(this, appManager)

    /** The item lists the shortcut manager watches (shortcuts bound to apps, pinned items). */
    val batches = common.ItemBatches()

    /**
     * This avoids a JVM signature clash with the batches property's own generated getter.
     */
    @JvmName("batches")
    fun getBatches(): common.ItemBatches = batches

    val widgetManager = ShortcutManager(this, preferenceStore2, sesameManager)

    /** The line under a pro feature's preview while it is locked: what unlocking it takes */
    val previewFooter: CharSequence?
        get() = purchaseManager.getPromoButton(false, dralalio.launcher.purchase.PurchaseEntryPoint.FEATURE_PREVIEW).subtitle
}
