package app.launcher

import android.os.Bundle
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.SectionedItemList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The contextual profiles (Tasker / Locale plug-in): which profiles an automation app switched on, and the
 * editor of a profile's apps. A profile switched on puts its apps on home in place of the favorites.
 */
class ContextualManager(component: AppComponent) {

    /**
     * One controller for the manager's life; profileController always returns this same instance.
     */
    private val controller = ProfileController(component)

    fun profileController(): ProfileController = controller
}

class ProfileController(private val component: AppComponent) {

    // The profiles switched on, by uuid, with their apps; the one switched on last shows on home.
    private val active = LinkedHashMap<String, List<AppEntry>>()

    /** The apps home shows in place of the favorites while a profile is on; null: the favorites show. */
    val activeApps: List<AppEntry>?
        get() = active.values.lastOrNull()

    /** An automation app came: its profiles are switched on when it fires them. */
    fun onAutomationAppInstalled() {
        rebuildHome()
    }

    /** No automation app is left: no one can switch the profiles off, so they all go off. */
    fun onAutomationAppsRemoved() {
        // Cleared before the rebuild, so home shows the favorites again.
        active.clear()
        rebuildHome()
    }

    /** [profile] was removed or changed: it goes off until it is fired again. */
    fun updateProfile(profile: ContextualProfile) {
        // The map is changed on the main thread, like everywhere else. Home rebuilds only when the
        // profile was on.
        component.launch(Dispatchers.Main) {
            if (active.remove(profile.getUuid()) != null) rebuildHome()
        }
    }

    /** The automation app fired the plug-in's setting [state]: the profile goes on or off and home shows it. */
    suspend fun apply(state: TaskerIntegration.ProfileState) {
        // The apps are looked up off the main thread. A stored shortcut's feed comes first;
        // otherwise the bundle's component names are resolved.
        val apps = withContext(Dispatchers.IO) {
            val integration = component.taskerIntegration
            integration.findShortcut(state.uuid)
                ?.let { component.feeds.createFeed(it.getFeedType(), false).items }
                ?: integration.resolveComponents(state.components)
        }
        withContext(Dispatchers.Main) {
            // Removing first moves a profile switched on again to the end, making it the one
            // shown. A profile switched off stays removed.
            active.remove(state.uuid)
            if (state.enable) active[state.uuid] = apps
            rebuildHome()
        }
    }

    private fun rebuildHome() {
        // Launched on Main as a new task, so the rebuild runs after the current main-thread work.
        component.launch(Dispatchers.Main) {
            component.modelManager.start(component)
            component.modelManager.homeScreen.rebuildRows()
        }
    }
}

/** The finish requests of the home activity as the plug-in's edit posts its result (or its cancel). */
class FinishQueue(private val store: ProfileStore) {

    fun enqueue(request: ProfileStore.FinishRequest) = store.requestFinish(request)

    /**
     * Same as enqueue: the request goes to the store at once.
     */
    fun post(request: ProfileStore.FinishRequest) = enqueue(request)
}

/**
 * A value handed to one observer once: a finish request finishes the activity shown when it comes, not a home
 * activity that starts (or comes back) later.
 */
class SingleEvent<T> : androidx.lifecycle.MutableLiveData<T>() {

    /**
     * Set by each new value and cleared by the first delivery. Later observers, and redelivery
     * after a restart, get nothing.
     */
    private val pending = java.util.concurrent.atomic.AtomicBoolean(false)

    override fun observe(owner: androidx.lifecycle.LifecycleOwner, observer: androidx.lifecycle.Observer<in T>) {
        // Every observer is wrapped, so with several observers only the first one to run receives
        // the value.
        super.observe(owner) { value -> if (pending.compareAndSet(true, false)) observer.onChanged(value) }
    }

    override fun setValue(value: T) {
        // Set before dispatch, so the observers called from super.setValue see the flag.
        pending.set(true)
        super.setValue(value)
    }
}

/** The components of [items]' apps, flattened (the plug-in bundle's "components"). */
internal fun componentNames(items: List<AppEntry>): ArrayList<String> =
    items.mapNotNullTo(ArrayList()) { (it as? AppShortcut)?.appInfo?.let { key -> "${key.packageName}/${key.className}" } }

/** The launcher's items, as the profile list looks a profile's apps up by their keys. */
internal val AppComponent.appEntries: WorkspaceModel
    get() = shareModel

/**
 * Throws, rather than returning null, when no item has this key.
 */
internal fun WorkspaceModel.find(key: EntryKey, includeHidden: Boolean): ItemInfo =
    getItem(key, includeHidden) ?: throw NoSuchElementException("No item $key")

internal fun AppComponent.appRepository(): WorkspaceModel = shareModel

internal fun WorkspaceModel.findApp(id: Int, includeHidden: Boolean): AppShortcut? = getApp(id, includeHidden)

/** The home model, as the plug-in's edit shows the profile editor. */
internal val AppComponent.currentScreen: ProfileStore
    get() = modelManager

/** The profiles' feeds, as the plug-in's edit loads the profile it edits. */
internal val AppComponent.taskConfigs: Feeds
    get() = feeds

internal fun Feeds.load(id: Int, includeHidden: Boolean): Feed = createFeed(id, includeHidden)

/** Sizes of the dialogs. */
internal class DialogDimens(private val component: AppComponent) {
    /** A dialog is at most four fifths of the screen's height. */
    val maxDialogHeight: Int
        get() = component.resources.displayMetrics.heightPixels * 4 / 5
}

/**
 * A new instance on each access, so the height is read at each call and follows rotation.
 */
internal val AppComponent.dimens: DialogDimens
    get() = DialogDimens(this)

/**
 * The editor of a contextual profile's apps: the installed apps, the profile's checked. Leaving it (back) stores
 * the checked apps as the profile's and returns the plug-in's bundle to the automation app (none checked: the
 * edit is cancelled).
 */
internal open class ProfileTask(
    component: AppComponent,
    private val profile: ContextualProfile,
    private val feed: Feed,
) : BaseSettingsPage(component, PageType.CONTEXTUAL_PROFILE, feed.items, false) {

    // The rows get check boxes.
    override val isCheckable: Boolean get() = true

    // detach may run more than once; the flag makes the result post only once.
    private var finished = false

    // The profile's apps are what is selected; the page does not store them until it is left.
    override fun applySelection(selected: List<AppEntry>) {}

    // All apps, the profile's first.
    override suspend fun collectSelection() {
        // A snapshot, so the background build below works on a fixed list.
        val selected = ArrayList(selectedApps)
        val sections = withContext(Dispatchers.Default) {
            // Checked apps keep their order at the top; the rest sort by label, ignoring case.
            val apps = selected + host.shareModel.apps.filter { it !in selected }.sortedBy { it.label.lowercase() }
            SectionedItemList(host, apps.size).apply {
                apps.forEach { addItem(TouchBoundsItem(host, it, this@ProfileTask, isChecked = it in selected, wideBounds = false, isHandleVisible = false)) }
            }
        }
        // Assigned after the background build, back on the caller's dispatcher.
        items = sections.items
        displaySections = sections.displaySections
    }

    // The rows are built when the page is shown.
    override suspend fun updateHsiListAndScrollbarAsync() {
        collectSelection()
        setItemsAndSections(items)
    }

    override fun detach() {
        super.detach()
        if (finished) return
        finished = true
        val apps = ArrayList(selectedApps)
        // With nothing checked, an empty request cancels the edit and the feed keeps its old apps.
        if (apps.isEmpty()) {
            manager.dispatcher.post(RefreshRequest())
            return
        }
        // Stored before the result is posted.
        feed.replaceItems(apps)
        manager.dispatcher.post(
            RefreshRequest(
                TaskerIntegration.buildLabel(apps),
                Bundle().apply {
                    putString("uuid", profile.getUuid())
                    // This editor always posts the profile as switched on.
                    putBoolean("enable", true)
                    putStringArrayList("components", componentNames(apps))
                })
        )
    }
}

/** The editor of a stored profile (the plug-in's edit of a setting it made before). */
internal typealias ProfileEditAdapter = ProfileTask
