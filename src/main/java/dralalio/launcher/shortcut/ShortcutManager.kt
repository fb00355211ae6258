/*
 * Gathers, pins and launches shortcuts from three sources: the system pin manager, the local
 * shortcut database and Sesame. The init block registers the instance with the UI dispatcher, the
 * UI, the batches and the pin manager, so their callbacks drive most of the work. Pinned
 * ShortcutItems are mirrored into the primary or secondary batch as those batches change.
 * Create-shortcut flows are started from an activity and finished in onActivityResult. Loading,
 * pinning and legacy conversion run as coroutines on the launcher. Two preference flags and the
 * running field decide whether loadShortcuts starts a full load, a sync or nothing.
 */
package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast

import kotlin.collections.first

import common.AppInfo
import common.AppItem
import app.launcher.AppShortcut
import common.BatchObserver
import common.Item
import app.launcher.PackageUser
import common.PinTransaction
import common.ShortcutChange
import common.SystemShortcuts
import common.Toasts
import app.launcher.ActivityEventHub as UiHub
import common.UiListener
import app.launcher.logError
import app.launcher.reportError

import dralalio.launcher.R
import dralalio.launcher.core.Launcher
import dralalio.launcher.icon.IconSource
import dralalio.launcher.sesame.SesameActionItem
import dralalio.launcher.sesame.SesameManager
import dralalio.launcher.sesame.SesameShortcutItem
import dralalio.launcher.util.Diff
import dralalio.launcher.util.ShortcutUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.SdkVersionFlags

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * Loads, pins and launches shortcuts.
 */
class ShortcutManager(val launcher: Launcher,
                      internal val pinManager: SystemShortcuts,
                      private val sesame: SesameManager
) : BatchObserver(
    Values.BATCH_REQUEST_CODE_BIND_SHORTCUTS,
    Values.BATCH_REQUEST_CODE_PIN_ITEMS
), UiListener, UiHub.ActivityListener, SystemShortcuts.BatchListener
{
    // The two batch codes go to the BatchObserver constructor and are also the position values
    // that onItemAdded and onItemRemoved compare against: 4 selects the primary batch and 9 the
    // secondary one. REQUEST_CODE_CREATE_SHORTCUT starts both create-shortcut paths and is the
    // code onActivityResult recognises.
    object Values
    {
        const val BATCH_REQUEST_CODE_BIND_SHORTCUTS = 4
        const val BATCH_REQUEST_CODE_PIN_ITEMS = 9

        const val REQUEST_CODE_CREATE_SHORTCUT = 5402
    }

    // Holds the two initialization flags that loadShortcuts reads and the reset methods clear.
    private val prefs = launcher.getPreferences()

    /** The system shortcuts, as the pin and load tasks name them. */
    internal val repository: SystemShortcuts
        get() = pinManager

    /** Starts the update of the shortcuts of [packages] (CheckShortcutsChangedTask found them changed). */
    fun onPendingUpdate(packages: List<app.launcher.ItemKey>) {
        // The ShortcutUpdate instance is not stored, so whatever it does happens from its
        // construction, with the package list and false.
        ShortcutUpdate(launcher, pinManager, packages, false)
    }

    // Set once loadShortcuts passes its permission check, so later access-change callbacks do not
    // start a second load. Only resetNShortcuts and resetAppShortcuts clear it again.
    private var running = false

    // Four registrations, one for each source of the callbacks overridden below. Without them
    // onActivityResult, onBatchChanged and onShortcutsChanged would never be called.
    init {
        launcher.getUi().getDispatcher().addListener(this)
        launcher.getUi().addListener(this)
        launcher.getBatches().addListener(this)
        pinManager.addListener(this)
    }

    // System shortcuts always come first. With Sesame enabled, the result is system, then Sesame,
    // then the database "others" rows for the main user's serial. Otherwise it is system plus
    // every database row, but only while the pin manager has permission. A database failure is
    // logged and treated as no rows, so the system entries are still returned.
    fun getAllShortcuts(
        icons: IconSource
    ): List<Item>
    {
        val sysShortcuts = pinManager.getShortcuts(null, icons)

        val allShortcuts = if (sesame.isEnabled())
        {
            sesame.getAllShortcuts()
                .let { sesameShortcuts ->
                    sysShortcuts + sesameShortcuts
                }

                .let { allShortcuts ->
                    val nscs = try {
                        // Only rows for the main user's serial are read in the Sesame branch.
                        launcher.getDatabase()
                            .shortcutDao()
                            .getOthersForUser(launcher.getUsers().getMainSerial())
                            .let {
                                it.map { dbm ->
                                    ShortcutItem(launcher, dbm)
                                }
                            }
                    }
                    catch (e: Exception)
                    {
                        e.logError()
                        emptyList<ShortcutItem>()
                    }

                    allShortcuts + nscs
                }
        }
        else
        {
            // Permission gates only the database read; system shortcuts are added either way.
            val nscs = if (pinManager.hasPermission())
            {
                try {
                    launcher.getDatabase()
                        .shortcutDao()
                        .getAll()
                        .let {
                            it.map { dbm ->
                                ShortcutItem(launcher, dbm)
                            }
                        }
                }
                catch (e: Exception)
                {
                    e.logError()
                    emptyList<ShortcutItem>()
                }
            }
            else
            {
                emptyList<ShortcutItem>()
            }

            sysShortcuts + nscs
        }

        @Suppress("UnnecessaryVariable")
        return allShortcuts
    }

    // Returns the child entries shown under an item, chosen by its runtime type. For an
    // AppShortcut with the ordering setting on, an order match O, group items [G1, G2] and source
    // shortcuts [S1] give [O, G1, G2, S1].
    fun getShortcuts(item: Item): List<Item>
    {
        val config = launcher.getBatches()

        val orderFlattening = launcher.getSettings().getShortcutOrdering().getValue()

        return when (item)
        {
            is AppShortcut ->
            {
                val legacy = item.getApp()
                val users = launcher.getUsers()
                val u = users.getSerialNumber(legacy.getUser())
                val db = launcher.getDatabase()

                // The Sesame source is used only when Sesame is enabled, the ordering setting is
                // on and the app's user is the main user. Every other case reads the plain
                // getForApp rows for the user's serial u.
                val sysShortcuts: List<Item> = sesame.isEnabled().let { enabled ->
                    if (enabled && orderFlattening && users.isMainUser(legacy.getUser()))
                    {
                        try {
                            db.shortcutDao()
                                .getOthersForApp(
                                    legacy.getPackageName(),
                                    legacy.getActivityName(),
                                    u
                                )
                                .let {
                                    it.map { nsc ->
                                        ShortcutItem(launcher, nsc)
                                    }
                                }
                        }
                        catch (e: Exception)
                        {
                            e.logError()
                            emptyList<ShortcutItem>()
                        }
                            .let { nscs ->
                                val sesameShortcuts = sesame.getShortcutsFor(legacy.getComponentKey())

                                // Database rows go before Sesame shortcuts; with no rows, the
                                // Sesame list is returned alone.
                                if (nscs.isNotEmpty())
                                {
                                    nscs + sesameShortcuts
                                }
                                else
                                {
                                    sesameShortcuts
                                }
                            }
                    }
                    else
                    {
                        try {
                            db.shortcutDao()
                                .getForApp(
                                    legacy.getPackageName(),
                                    legacy.getActivityName(),
                                    u
                                )
                                .let {
                                    it.map { nsc ->
                                        ShortcutItem(launcher, nsc)
                                    }
                                }
                        }
                        catch (e: Exception)
                        {
                            e.logError()
                            emptyList<ShortcutItem>()
                        }
                    }
                }

                // With ordering on, the order match and group entries are prepended. With it off,
                // only the source shortcuts are returned.
                if (orderFlattening)
                {
                    val orderMatch = config.findOrder(
                        item.getKey(),
                        true
                    )

                    val orderDynamic = config.findGroup(item, true)

                    val result = ArrayList<Item>()
                    orderMatch?.getItem()?.let { result.add(it) }
                    orderDynamic?.getItems()?.let { result.addAll(it) }
                    result.addAll(sysShortcuts)
                    result
                }
                else
                {
                    sysShortcuts
                }
            }

            is ShortcutItem ->
            {
                // A ShortcutItem has no database children; it gets only its ordered entries, or
                // nothing when ordering is off.
                if (orderFlattening)
                {
                    val orderMatch = config.findOrder(
                        item.getKey(),
                        true
                    )

                    val orderDynamic = config.findGroup(item, true)

                    val result = ArrayList<Item>()
                    orderMatch?.getItem()?.let { result.add(it) }
                    orderDynamic?.getItems()?.let { result.addAll(it) }
                    result
                }
                else
                {
                    emptyList()
                }
            }

            is SesameShortcutItem ->
            {
                // Each action becomes a SesameActionItem that shares the parent's shortcut, in the
                // order getActions returns them.
                item
                    .getActions()
                    .map {
                        SesameActionItem(
                            launcher,
                            item.getShortcut(),
                            it
                        )
                    }
            }

            else ->
            {
                // Any other item type has no children.
                emptyList()
            }
        }
    }

    // Only pinned ShortcutItems are handled. Position 4 removes from the primary batch, position 9
    // from the secondary batch, and any other position is ignored. The contains check makes
    // removing an absent item a no-op.
    override fun onItemRemoved(position: Int, item: Item)
    {
        if (item is ShortcutItem)
        {
            if (item.isPinned())
            {
                if (position == 4)
                {
                    if (launcher.getBatches()
                            .getPrimary()
                            .contains(item)
                    ) {
                        launcher.getBatches()
                            .getPrimary()
                            .remove(item)
                    }
                }

                if (position == 9)
                {
                    if (launcher.getBatches()
                            .getSecondary()
                            .contains(item)
                    ) {
                        launcher.getBatches()
                            .getSecondary()
                            .remove(item)
                    }
                }
            }
        }
    }

    // Mirrors onItemRemoved. The contains check keeps the same item from being added to a batch
    // twice.
    override fun onItemAdded(position: Int, item: Item)
    {
        if (item is ShortcutItem)
        {
            if (item.isPinned())
            {
                if (position == 9)
                {
                    if (!launcher.getBatches()
                            .getSecondary()
                            .contains(item)
                    ) {
                        launcher.getBatches()
                            .getSecondary()
                            .add(item)
                    }
                }

                if (position == 4)
                {
                    if (!launcher.getBatches()
                            .getPrimary()
                            .contains(item)
                    ) {
                        launcher.getBatches()
                            .getPrimary()
                            .add(item)
                    }
                }
            }
        }
    }

    // Additions are handled before removals. For a pinned item X at position 9 that appears in
    // both collections, X is first added to the secondary batch and then removed from it, so it
    // ends up absent.
    override fun onBatchChanged(
        position: Int,
        a: List<Item>,
        b: List<Item>,
        added: Collection<Item>,
        removed: Collection<Item>
    ) {
        for (item in added)
        {
            onItemAdded(position, item)
        }

        for (item in removed)
        {
            onItemRemoved(position, item)
        }
    }

    override fun onItemsUpdated(
        added: List<Item>,
        removed: List<Item>,
        updated: List<Item>
    )
    {
        //stub
    }

    override fun onBatchesReloaded()
    {
        //stub
    }

    // Each diff of shortcut changes is handed to a new ShortcutUpdate with false.
    override fun onShortcutsChanged(changes: Diff<ShortcutChange>)
    {
        ShortcutUpdate(launcher, pinManager, changes, false)
    }

    // The config-activity path is taken only on Oreo or later, when the owner's user is not the
    // main user and b is a LauncherActivityShortcut. Every other case sends an explicit
    // ACTION_CREATE_SHORTCUT intent to the target component. Both paths report back to
    // onActivityResult through REQUEST_CODE_CREATE_SHORTCUT.
    fun createShortcut(activity: Activity, b: BaseModule)
    {
        if (SdkVersionFlags.isAtLeastOreo
            && b.getOwner().getUser() != launcher.getUsers().getMainUser()
            && b is BaseModule.LauncherActivityShortcut
        ) {
            val info = b.getActivityInfo()
            val sender = pinManager.getConfigActivityIntent(info)
            try
            {
                // The fill-in intent is null and the flag arguments are zero.
                activity.startIntentSenderForResult(
                    sender,
                    Values.REQUEST_CODE_CREATE_SHORTCUT,
                    null, 0, 0, 0
                )
            }
            catch (e: IntentSender.SendIntentException)
            {
                Toasts.showActivityNotFound(activity)
            }
        }
        else
        {
            val intent = Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setComponent(b.getTarget()
                .getComponentName())

            try
            {
                activity.startActivityForResult(intent, Values.REQUEST_CODE_CREATE_SHORTCUT)
            }
            catch (e: ActivityNotFoundException)
            {
                // A missing target shows a toast, while a SecurityException is reported as an
                // error.
                Toasts.showActivityNotFound(activity)
            }
            catch (e: SecurityException)
            {
                e.reportError(activity)
            }
        }
    }

    override fun onPermissionResult(
        activity: Activity,
        position: Int,
        input: String,
        value: Boolean
    ): Boolean {
        // Returns false so the permission result is never consumed here.
        return false
    }

    override fun onShortcutAccessChanged(time: Long)
    {
        // loadShortcuts does nothing while running is set or while permission is missing.
        loadShortcuts()
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean
    {
        // Returns true for the create-shortcut code whatever the result code, cancellation
        // included. Any other code returns false so other listeners can handle it.
        return when (requestCode)
        {
            Values.REQUEST_CODE_CREATE_SHORTCUT ->
            {
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    // Before Oreo there is no PinItemRequest, so the legacy path is used. On Oreo
                    // or later, data that carries no request also goes to the legacy path.
                    val request = if (SdkVersionFlags.isAtLeastOreo)
                    {
                        ShortcutUtils.getPinItemRequest(data)
                    }
                    else
                    {
                        null
                    }

                    if (request != null)
                    {
                        // Only a valid request of the shortcut type is accepted. A refused accept
                        // shows the pin-failed toast, and any other type or an invalid request is
                        // reported with both values.
                        if (request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT
                            && request.isValid
                        ) {
                            if (!request.accept())
                            {
                                Toasts.showPinFailed(launcher.getContext())
                            }
                        }
                        else
                        {
                            IllegalArgumentException(
                                "Pin item request invalid. Type: ${request.requestType}, isValid: ${request.isValid}"
                            ).reportError(launcher.getContext())
                        }
                    }
                    else
                    {
                        createAndPinLegacyShortcut(data)
                    }
                }
                true
            }

            else -> false
        }
    }

    // The default is false, so the first load on Nougat MR1 or later runs loadAllNsc.
    private fun isNShortcutsInitialized() = prefs.getBoolean(
        "dralalio.launcher.key.N_SHORTCUTS_INITIALIZED",
        false
    )

    private fun setNShortcutsInitialized(value: Boolean)
    {
        prefs.edit()
            .putBoolean(
                "dralalio.launcher.key.N_SHORTCUTS_INITIALIZED",
                value
            )
            .apply()
    }

    // The default is true, so below Nougat MR1 no full load runs until resetAppShortcuts clears
    // the flag.
    private fun isAppShortcutsInitialized() = prefs.getBoolean(
        "dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED",
        true
    )

    private fun setAppShortcutsInitialized(value: Boolean)
    {
        prefs.edit()
            .putBoolean(
                "dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED",
                value
            )
            .apply()
    }

    // false changes nothing. true sets whichever flag matches the running SDK level.
    internal fun markInitialized(value: Boolean)
    {
        if (value)
        {
            if (SdkVersionFlags.isAtLeastNougatMr1)
            {
                setNShortcutsInitialized(true)
            }
            else
            {
                setAppShortcutsInitialized(true)
            }
        }
    }

    // On Nougat MR1 or later, a set flag starts ShortcutSync and a cleared flag starts loadAllNsc.
    // Below that level, a cleared flag starts loadAllNsc and a set flag starts nothing.
    private fun loadShortcuts()
    {
        if (!running && pinManager.hasPermission())
        {
            if (SdkVersionFlags.isAtLeastNougatMr1)
            {
                if (isNShortcutsInitialized())
                {
                    ShortcutSync(launcher, this, pinManager)
                }
                else
                {
                    loadAllNsc()
                }
            }
            else if (!isAppShortcutsInitialized())
            {
                loadAllNsc()
            }
            // Set whenever the permission check passed, including the case where no task was
            // started.
            running = true
        }
    }

    private fun loadAllNsc()
    {
        // The coroutine object is passed as the launch block with this manager.
        launcher.launch(block = LoadAllNscCoroutine2(this))
    }

    private fun changePinnedState(item: ShortcutItem, pinned: Boolean)
    {
        // Pinning and unpinning share one coroutine type and differ only in the pinned flag.
        launcher.launch(block = ChangePinnedStateCoroutine(this, item, pinned))
    }

    internal fun pinShortcut(item: ShortcutItem)
    {
        changePinnedState(item, true)
    }

    fun unpinShortcut(item: ShortcutItem)
    {
        changePinnedState(item, false)
    }

    fun getLaunchIntent(app: PackageUser): Intent
    {
        return sesame.getLaunchIntent(app)
    }

    fun startShortcut(
        package_name: String,
        shortcutId: String,
        destBounds: Rect?,
        optionsBundle: Bundle?,
        userHandle: UserHandle
    ): Boolean
    {
        // The Boolean result comes straight from the pin manager.
        return pinManager.startShortcut(
            package_name,
            shortcutId,
            destBounds,
            optionsBundle,
            userHandle
        )
    }

    /** Pins an item of the lists (a shortcut, Sesame shortcut or action, or a shortcut configuration activity). */
    fun pinItem(item: Item) = pin(item)

    /** Starts the intent of a stored Sesame shortcut, with the package authorization Sesame asks for. */
    fun enqueueLegacyIntent(intent: Intent) = sesame.launchAuthorized(intent)

    /** Starts the intent of a Sesame action. */
    fun navigateTo(intent: Intent) = sesame.launchAuthorized(intent)

    /** Runs a Sesame shortcut. */
    fun setScrollBarShortcut(shortcut: SesameShortcut) = sesame.runShortcut(shortcut)

    /** Loads the shortcuts again from the system (the debug command "legacyshortcuts"). */
    fun reset() {
        // The reset is chosen by SDK level; resetAppShortcuts would return early on Nougat MR1 or
        // later anyway.
        if (SdkVersionFlags.isAtLeastNougatMr1) resetNShortcuts() else resetAppShortcuts()
    }

    /** The first start: the shortcuts the app list import cleared are read again from the system. */
    fun save() = reset()

    fun handleSesameResult(data: Intent)
    {
        sesame.handleResult(data)
    }

    fun removeSesameShortcut(shortcut: SesameShortcut)
    {
        sesame.remove(shortcut)
    }

    // running must be cleared before loadShortcuts is called, or the load returns at once. With
    // permission on Nougat MR1 or later, the cleared flag makes the load run loadAllNsc.
    fun resetNShortcuts()
    {
        setNShortcutsInitialized(false)
        running = false
        loadShortcuts()
    }

    fun resetAppShortcuts()
    {
        // On these versions only the N flag is read, so clearing the app flag would have no
        // effect.
        if (SdkVersionFlags.isAtLeastNougatMr1)
        {
            return
        }

        setAppShortcutsInitialized(false)
        running = false
        loadShortcuts()
    }

    // If the pin manager already holds this shortcut as pinned, an error is reported and nothing
    // else happens. If it holds it unpinned, the matching database row is pinned. If it does not
    // hold it, PinSesameShortcutCoroutine creates and pins it; only that path uses action and app.
    fun pinSesameShortcut(
        shortcut: SesameShortcut,
        action: ShortcutAction,
        app: AppInfo? = null
    ) {
        val pinned = sesame.findPinned(pinManager, shortcut)

        if (pinned != null)
        {
            if (pinned.isPinned())
            {
                RuntimeException("Shortcut is already pinned")
                    .reportError(launcher.getContext())

                return
            }

            launcher.launch {
                // The lookup by package, id and user runs on the IO dispatcher. When no row
                // matches, nothing is pinned and nothing is shown.
                val item = withContext(Dispatchers.IO) {
                    launcher.getDatabase()
                        .shortcutDao()
                        .find(
                            pinned.getPackageName(),
                            pinned.getId(),
                            pinned.getUser()
                        )
                        ?.let { ShortcutItem(launcher, it) }
                }

                if (item != null)
                {
                    pinShortcut(item)
                }
            }
        }
        else
        {
            launcher.launch(block = PinSesameShortcutCoroutine(this, shortcut, app, action))
        }
    }

    // Dispatches by runtime type; any unmatched type throws SwitchCaseException.
    fun pin(x: Item)
    {
        when (x)
        {
            is SesameShortcutItem ->
            {
                // first() throws NoSuchElementException when the shortcut has no actions.
                pinSesameShortcut(
                    x.getShortcut(),
                    x.getShortcut().actions.first()
                )
            }

            is SesameActionItem ->
            {
                pinSesameShortcut(
                    x.getShortcut(),
                    x.getAction()
                )
            }

            is BaseModule ->
            {
                // Needs a live activity: when the reference yields null, no shortcut is created.
                launcher.getUi().withActivity { ref ->
                    ref.get()?.let {
                        createShortcut(it, x)
                    }
                }
            }

            is ShortcutItem ->
            {
                pinShortcut(x)
            }

            else -> throw SwitchCaseException(x.toString())
        }
    }

    // Shows the most specific error available. A non-zero type, flag bit 0x20 or an SDK level
    // below Nougat MR1 gives the generic not-available toast. A launcher that is not the default
    // gives a long toast. Otherwise the system's disabled message is looked up off the main
    // thread.
    fun showShortcutErrorMessage(item: ShortcutItem)
    {
        val context = launcher.getContext()

        if (item.getType() != 0
            || (item.getFlags() and 0x20) == 0x20
            || !SdkVersionFlags.isAtLeastNougatMr1
        ) {
            Toasts.show(context, R.string.error_shortcut_not_available)
            return
        }

        if (!ShortcutUtils.isDefaultLauncher(context))
        {
            Toast.makeText(context, context.getString(R.string.error_shortcut_not_default), Toast.LENGTH_LONG).show()
            return
        }

        // The owner and id are captured before launch so the coroutine reads fixed values.
        var u = item.getOwner()
        var p = item.getShortcutId()

        launcher.launch {
            val message = withContext(Dispatchers.Default) {
                pinManager.findShortcut(u.getPackageName(), u.getUser(), p)
                    ?.getDisabledMessage()
            }

            // A null or empty disabled message falls back to the app-not-available text.
            Toast.makeText(
                context,
                message.takeUnless { it.isNullOrEmpty() }
                    ?: context.getString(R.string.error_app_not_available),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Builds the database entry and item on the IO dispatcher, then commits the transaction back
    // in the launching context. The commit runs even when the transaction is empty.
    fun createAndPinLegacyShortcut(data: Intent)
    {
        launcher.launch {
            val transaction = withContext(Dispatchers.IO) {
                val transaction = PinTransaction(launcher)
                val shortcutIntent = data.getParcelableExtra<Intent>("android.intent.extra.shortcut.INTENT")

                // Intents that ShortcutUtils ignores produce an empty transaction, so nothing is
                // stored or pinned.
                if (ShortcutUtils.shouldIgnore(shortcutIntent))
                {
                    return@withContext transaction
                }

                val dao = launcher.getDatabase().shortcutDao()
                val converter = LegacyShortcutConverter(launcher)

                try
                {
                    val entity = converter.convert(data)
                    converter.complete(entity, true)
                    dao.insert(entity)
                    // The inserted row is found again by its label and timestamp. When no row
                    // matches, the thrown exception is reported below and no item is added.
                    val id = dao.getIdByPackage(entity.shortLabel, entity.timestamp)
                        ?: throw IllegalStateException("id is null")
                    entity.setId(id)
                    transaction.add(ShortcutItem(launcher, entity))
                }
                catch (e: Exception)
                {
                    // Any conversion, insert or lookup failure is reported, and the transaction
                    // keeps only what was added before the failure.
                    Toasts.report(e)
                }

                transaction
            }

            transaction.commit()
        }
    }
}
