/*
 * Extends the core component with the purchase, notification, workspace, font, theming, share,
 * lock-screen and update services. The superclass init runs first, so context, preferences and the
 * activity hub are ready here. The purchase model and the workspace model are built before the
 * services that take them. Several read-only properties are only extra names that return the same
 * instance as another field.
 */
package dralalio.launcher.core

import app.launcher.OnboardingFlags
import app.launcher.ShareHandler
import app.launcher.ThemingManager
import app.launcher.UpdateChecker
import app.launcher.WorkspaceModel

import dralalio.launcher.core.CoreConfig.ComponentArgs
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.text.FontManager

open class FullCoreComponent(args: ComponentArgs) : CoreComponent(args) {
    var notificationController: NotificationManager
        private set
    val purchaseManager: PurchaseModel
    val billingFlowProperty: OnboardingFlags
        get() {
            return this.billingFlow
        }
    val billingFlow: OnboardingFlags
    val dialogFlags: OnboardingFlags get() = billingFlow
    val shareModel: WorkspaceModel
        get() {
            return this.ratingPrompt
        }
    val ratingPrompt: WorkspaceModel
    val workspaceModel: WorkspaceModel
        get() = ratingPrompt
    val editor: FontManager
        get() {
            return this.textEditor
        }
    val textEditor: FontManager
    val lifecycleHelperProperty: ThemingManager
        get() {
            return this.lifecycleHelper
        }
    /** The item model, as the change trackers reach it. */
    val modelDelegate: app.launcher.WorkspaceModel
        get() = shareModel
    val lifecycleHelper: ThemingManager
    val shareHandlerProperty: ShareHandler
        get() {
            return this.shareHandler
        }
    private val shareHandler: ShareHandler
    val lockScreen: LockScreenManager
    val wallpaperManager: UpdateChecker

    /**
     * Each service gets this component while construction is still running, so only fields
     * assigned on earlier lines are set at that moment.
     */
    init {
        this.notificationController = NotificationManager(this)
        // The same args.source also goes to the workspace model and the share handler.
        this.purchaseManager = PurchaseModel(this, args.source)
        this.billingFlow = OnboardingFlags(this, purchaseManager)
        this.textEditor = FontManager(this, context, preferences, purchaseManager, appConfig)
        this.ratingPrompt = WorkspaceModel(this, args.source)
        // Built after ratingPrompt because it takes that workspace model.
        this.shareHandler = ShareHandler(this, ratingPrompt, args.source)
        this.lifecycleHelper = ThemingManager.create(this)
        // Shares the purchase model built above with the onboarding flags and the font manager.
        this.lockScreen = LockScreenManager(this, purchaseManager)
        val i = 1 shl 4
        this.wallpaperManager = UpdateChecker(this)
    }
}
