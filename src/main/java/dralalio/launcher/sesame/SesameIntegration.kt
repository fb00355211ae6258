/*
 * Links the launcher to the Sesame frontend, which it connects to only while the Sesame edge app
 * is installed, pro is enabled and the permission prompt has been seen. Installing or removing the
 * edge app and purchase changes all run refreshIntegration and ask analytics to re-show the two
 * prompts, which this class answers through matches and resolve. Recent apps, shortcuts, search
 * and suggestions all return empty or null unless the connection is up. Sesame shortcuts are
 * wrapped in items cached by id. Turning the integration on or off goes through a dialog that ends
 * in applyIntegrationState.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.util.LruCache

import app.launcher.AppManager
import app.launcher.ActionRow
import app.launcher.Choice
import app.launcher.ErrorReporter
import app.launcher.PackageUser
import app.launcher.ShortcutResolver
import app.launcher.ShortcutCallback

import dralalio.launcher.R
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.shortcut.ShortcutInfo3
import dralalio.launcher.shortcut.ShortcutInfoItem
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException

import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SesameIntegration(private val core: FullCoreComponent, appManager: AppManager) : SesameInitOnComplete,
	PurchaseStateStore.PurchaseStateListener, ShortcutResolver {

	companion object

	private val context = core.context

	/**
	 * Whether a connection has been asked for; connected only follows the frontend's onConnect and
	 * onDisconnect callbacks.
	 */
	private var connectionEnabled: Boolean = false
	private var connected: Boolean = false

	/**
	 * Declared before the init block on purpose, because property initializers run in order and
	 * registering it earlier would pass an uninitialized listener.
	 */
	private val edgeState = object : AppManager.AppEntry("ninja.sesame.app.edge") {
		override fun markInstalled() {
			super.markInstalled()

			refreshIntegration()
			showPromoPrompt()
			showPermissionPrompt()
		}

		override fun markNotInstalled() {
			super.markNotInstalled()

			// Clearing both flags after an uninstall lets a later reinstall show the permission
			// prompt and the promotion again; the checks skip needless preference writes.
			if (isPermissionSeen) isPermissionSeen = false
			if (isPromotionDismissed) isPromotionDismissed = false

			refreshIntegration()
			showPromoPrompt()
			showPermissionPrompt()
		}
	}

	init {
		core.purchaseManager.addPurchaseListenerOrNotify(this)
		appManager.addAppInstalledListener(edgeState)
	}

	internal val isEdgeSupported get() = edgeState.isInstalled

	/**
	 * Unlike isIntegrationActive, this also needs the live connection, so every data query below
	 * stays empty until onConnect has arrived.
	 */
	private val isActive
		get() = connectionEnabled && connected && core.purchaseManager.purchaseState.enabled

	val isIntegrationActive
		get() = connectionEnabled && core.purchaseManager.purchaseState.enabled && SesameFrontend.getIntegrationState(context)

	val isIntegrationRunning
		get() = isActive && SesameFrontend.getIntegrationState(context)

	private val shortcutCache: LruCache<String, SesameShortcutInfo> by lazy { LruCacheFactory() }

	private val iconProvider: IconBitmapFactory by lazy {
		core.iconManager.createIconAdapter()
	}

	/**
	 * incrementAndGet makes ids start at 1; an item evicted from the cache and rebuilt gets a new
	 * id.
	 */
	private val shortcutIdCounter = AtomicInteger(0)

	private fun nextShortcutId(): Int {
		return shortcutIdCounter.incrementAndGet()
	}

	fun refreshIntegration() {
		// For example, with the edge app installed and pro on but the prompt unseen, this is
		// false, so a connection opened earlier is dropped.
		val shouldListenToEvents = isEdgeSupported && core.purchaseManager.purchaseState.enabled && isPermissionSeen
		setConnectionEnabled(shouldListenToEvents)
	}

	private val prefs: SharedPreferences
		get() = core.preferences

	/**
	 * Set when the user enables the integration or declines it in the dialog, which
	 * integrationDeclined maps onto this same key.
	 */
	private var isPermissionSeen: Boolean
		get() = prefs.getBoolean("dralalio.launcher.key.SESAME_PERMISSION_SEEN", false)
		set(value) {
			val editor = prefs.edit()
			editor.putBoolean("dralalio.launcher.key.SESAME_PERMISSION_SEEN", value)
			editor.apply()
		}

	private var isPromotionDismissed: Boolean
		get() = prefs.getBoolean("dralalio.launcher.key.SESAME_PROMOTION_DISMISSED", false)
		set(value) {
			val editor = prefs.edit()
			editor.putBoolean("dralalio.launcher.key.SESAME_PROMOTION_DISMISSED", value)
			editor.apply()
		}

	/**
	 * The permission prompt is only for pro users and the promotion only for non-pro users, so the
	 * two never match together; any other choice throws.
	 */
	override fun matches(choice: Choice): Boolean {
		return when (choice) {
			Choice.SESAME_PERMISSION_PROMPT -> isEdgeSupported && !isPermissionSeen && core.purchaseManager.purchaseState.enabled
			Choice.SESAME_PRO_PROMOTION -> isEdgeSupported && !isPromotionDismissed && !core.purchaseManager.purchaseState.enabled
			else -> throw SwitchCaseException(choice)
		}
	}

	override fun resolve(choice: Choice, host: ActionRow.ItemHost): ActionRow {
		val titleRes = when (choice) {
			Choice.SESAME_PERMISSION_PROMPT -> R.string.sesame_integration_enable
			Choice.SESAME_PRO_PROMOTION -> R.string.sesame_pro_promotion_title
			else -> throw SwitchCaseException(choice)
		}

		// Both rows open the dialog asking to enable, with no preference to update afterwards.
		return ActionRow(host, titleRes, onClick = { _, _ ->
			showIntegrationDialog(true, null)
		},
			labelRes = R.string.button_more,
			iconRes = R.drawable.ic_sesame_24dp)
	}

	private fun setConnectionEnabled(enabled: Boolean) {
		// The guard makes init and disconnect run only when the wanted state actually changes.
		if (enabled == connectionEnabled) return
		connectionEnabled = enabled
		if (enabled) {
			SesameFrontend.init(context, this)
		} else {
			SesameFrontend.disconnect(context)
		}
	}

	override fun onConnect() {
		connected = true
	}

	override fun onDisconnect() {
		connected = false
	}

	override fun onPurchaseStateChanged(flags: PurchaseFlags) {
		showPermissionPrompt()
		showPromoPrompt()

		refreshIntegration()
	}

	/** The purchase state; without pro the integration dialog offers the upgrade. */
	internal val purchaseManager
		get() = core.purchaseManager

	/** The user declined the integration in its dialog: the permission prompt counts as seen. */
	internal var integrationDeclined: Boolean
		get() = isPermissionSeen
		set(value) {
			isPermissionSeen = value
		}

	/** The user dismissed the Pro promotion of the integration. */
	internal var promotionDismissed: Boolean
		get() = isPromotionDismissed
		set(value) {
			isPromotionDismissed = value
		}

	/** Re-evaluates the permission prompt after the user declined. */
	internal fun onIntegrationDeclined() {
		showPermissionPrompt()
	}

	/** Re-evaluates the promotion prompt after the user dismissed it. */
	internal fun onPromotionDismissed() {
		showPromoPrompt()
	}

	private fun showPermissionPrompt() {
		core.analytics.showPrompt(Choice.SESAME_PERMISSION_PROMPT, this)
	}

	private fun showPromoPrompt() {
		core.analytics.showPrompt(Choice.SESAME_PRO_PROMOTION, this)
	}

	/**
	 * Returns at most three raw shortcuts without wrapping them in items.
	 */
	fun getRecentAppShortcuts(): List<SesameShortcut> {
		if (!isActive) return emptyList()

		return SesameFrontend.getRecentAppShortcuts(null, true, 3)
	}

	fun getRecentAppItems(): List<SesameShortcutInfo> {
		if (!isActive) return emptyList()

		// Each shortcut is wrapped through the cache; shortcuts without an id are dropped.
		val shortcuts = SesameFrontend.getRecentAppShortcuts(null, true, 512)
		return shortcuts.mapNotNull { shortcut -> getOrCreateShortcut(shortcut) }
	}

	fun getRecentComponentItems(name: ComponentName): List<SesameShortcutInfo> {
		if (!isActive) return emptyList()

		val shortcuts = SesameFrontend.getRecentComponentShortcuts(name, true, 8)
		return shortcuts.mapNotNull { shortcut -> getOrCreateShortcut(shortcut) }
	}

	/** The apps Sesame saw used lately (their item ids), as the empty search shows them. */
	val favorites: List<Int> get() = getRecentAppIds()

	/** The shortcuts Sesame saw used lately. */
	val shortcuts: List<SesameShortcut> get() = getRecentAppShortcuts()

	/**
	 * Only the four latest apps are read, and each one is turned into a launcher item id.
	 */
	fun getRecentAppIds(): List<Int> {
		if (!isActive) return emptyList()

		val shortcuts = SesameFrontend.getRecentApps(4)
		val currentUser = core.analytics2.mySerialNumber

		// Entries whose component string doesn't parse, or that have no database row for the
		// current user's serial number, are skipped.
		return shortcuts.mapNotNull { shortcut ->
			val componentName = shortcut.componentName?.let { ComponentName.unflattenFromString(it) }
			val activityInfo = componentName?.let {
				core.database.appDao.findIdByComponent(
					it.packageName,
					it.className,
					currentUser
				)
			}
			activityInfo
		}
	}

	fun search(query: String): SearchResults? {
		if (!isActive) return null

		return SesameFrontend.search(query, 0, 0, true, null, 0)
	}

	fun suggest(query: String, callback: SuggestOnComplete?): SearchResults? {
		if (!isActive) return null
		return SesameFrontend.search(query, 0, 8, true, callback, 4)
	}

	fun runShortcut(shortcut: SesameShortcut) {
		if (!isActive) return
		// A shortcut with no actions passes null; when the frontend reports failure, a generic
		// error is shown.
		val action: ShortcutAction? = shortcut.actions.firstOrNull()
		if (!SesameFrontend.runAction(context, action)) {
			ErrorReporter.showUnknownError(context)
		}
	}

	fun getAppConfigIntent(packageUser: PackageUser): Intent? {
		// Config intents are given only for the launcher's own user profile.
		return if (isActive && core.analytics2.isMyUser(packageUser.user)) {
			SesameFrontend.createAppConfigIntent(packageUser.packageName)
		} else {
			null
		}
	}

	/**
	 * Reuses the cached item for the shortcut id, so repeated queries keep the same item id while
	 * the entry stays in the LRU cache.
	 */
	fun getOrCreateShortcut(shortcut: SesameShortcut): SesameShortcutInfo? {
		val shortcutId = shortcut.id ?: return null
		val cached = shortcutCache.get(shortcutId)
		if (cached != null) return cached

		val newShortcut = SesameShortcutInfo(core, shortcut, nextShortcutId(), iconProvider)
		shortcutCache.put(shortcut.id, newShortcut)
		return newShortcut
	}

	/** Forgets the item made for a Sesame shortcut (it was removed). */
	fun remove(shortcut: SesameShortcut) {
		shortcut.id?.let { shortcutCache.remove(it) }
	}

	fun createShortcutItem(callback: ShortcutCallback, shortcut: SesameShortcut): ShortcutInfo3? {
		// Platform shortcut info needs Nougat MR1 or later; on older versions, or when the
		// frontend returns nothing, there is no item.
		if (!SdkVersionFlags.isAtLeastNougatMr1) return null
		val shortcutInfo = SesameFrontend.getShortcutInfo(context, shortcut) ?: return null
		return ShortcutInfoItem(core, callback, shortcutInfo)
	}

	fun launchAuthorized(intent: Intent) {
		if (!isActive) return
		// Authorization is added before the launch so the started activity accepts the intent.
		SesameFrontend.addPackageAuth(context, intent)
		context.startActivity(intent)
	}

	fun requestIntegration(enable: Boolean, preference: TwoStatePreference): Boolean {
		// Returns true when the requested state already holds; otherwise it opens the dialog and
		// returns false, and the preference is set later through its weak reference once the
		// change completes.
		if (isIntegrationActive == enable) return true

		showIntegrationDialog(enable, WeakReference(preference))
		return false
	}

	internal fun applyIntegrationState(enable: Boolean, preference: WeakReference<TwoStatePreference>?) {
		// On failure nothing changes; on success, enabling also turns on home search and marks the
		// prompt as seen, so the refresh below can open the connection.
		SesameFrontend.setIntegrationState(context, enable, object : IntegrationOnComplete {
			override fun onComplete(successful: Boolean) {
				if (!successful) return

				if (enable) {
					val editor = core.preferences.edit()
					editor.putBoolean("dralalio.launcher.key.HOME_SEARCH", true)
					editor.apply()
					isPermissionSeen = true
				}

				showPermissionPrompt()
				refreshIntegration()

				// Update the requesting preference with the resulting integration state
				preference?.get()?.let { p ->
					p.checked = isIntegrationActive
					p.requestRebind()
				}
			}
		})
	}

	/** Whether the integration is on (and pro active). */
	val isSesameEnabled: Boolean
		get() = isIntegrationActive

	/** Turns the integration on or off through its dialog (which asks for pro when needed). */
	fun setSesameEnabled(enable: Boolean, preference: WeakReference<TwoStatePreference>?) = showIntegrationDialog(enable, preference)

	/**
	 * The dialog gets the pro state and current integration state as they are now; a missing
	 * preference becomes an empty weak reference, so later updates are skipped.
	 */
	private fun showIntegrationDialog(enable: Boolean, preference: WeakReference<TwoStatePreference>?) {
		core.dialogManager.show(
			p = SesameDialog(
				this,
				context,
				core.purchaseManager.purchaseState.enabled,
				enable,
				isIntegrationActive,
				preference ?: WeakReference<TwoStatePreference>(null)
			))
	}
}
