package app.launcher

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconGroup
import dralalio.launcher.icon.IconResourceLoader
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationActionItem
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.util.PendingValue
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.settings.SettingsActivity

class ProfileStore(private val component: AppComponent) : DataListener, ScrollbarCallback,
    NotificationManager.NotificationManagerListener {

  val adapter = AppListAdapter2(component)
  val layoutManager: ItemTouchHelper.Callback = ItemSpacingDecoration(0, 0, adapter)

  lateinit var currentScreen: AbstractLauncherItem
    private set
  lateinit var fabState: HomeScreen
    private set
  lateinit var fabController: FabController
    private set
  // While set, screen changes that are not forced are ignored.
  private var isCurrentScreenRefreshNeeded = false
  private var inTransition = false

  val listeners = PendingValue<StateListener>()

  private var pendingItems: MutableList<PackageUser> = ArrayList()
  private val mainHandler = Handler(Looper.getMainLooper())

  init {
    // The data listener is registered at construction, before init, so onDataChanged may arrive
    // before any screen exists; it only touches the adapter.
    component.dataSource.addDataListener(this)
  }

  /**
   * Runs on the main looper and empties the batch, so the next onChanged posts a new flush.
   */
  private val flushPendingRunnable = Runnable {
    // The home page and then the all-apps page replace their matching items from the same batch
    // before it is cleared.
    fabState.replaceMatchingItems(pendingItems)
    fabController.replaceMatchingItems(pendingItems)
    pendingItems.clear()
  }

  val currentPageType: PageType
    get() = currentScreen.item

  /** The type of the page shown now (the resize dialog's name). */
  fun getActiveItemType(): PageType = currentPageType

  /** The home page. */
  val homeScreen: HomeScreen
    get() = fabState

  fun init() {
    currentScreen = EmptySectionsAdapter(component)
    fabState = HomeScreen(component, adapter)
    fabController = FabController(component, fabState)
    component.eventBus.observe { onEvent(it) }
    component.notificationController.addListener(this)
    // The installed apps are compared with the stored ones: new and changed apps are stored and listed.
    component.appManager.registerInstallWatcher()
    // The automation apps (Tasker, Automate, MacroDroid) are followed from the start.
    component.taskerIntegration
  }

  private val contextual by lazy { ContextualManager(component) }

  /** The contextual profiles (Tasker / Locale plug-in). */
  fun contextualManager(): ContextualManager = contextual

  /** Sets the model up for the home activity (once). */
  fun start(component: AppComponent) {
    // currentScreen being set marks that init ran, so later calls do nothing.
    if (!::currentScreen.isInitialized) init()
  }

  fun isSameScreen(screen: AbstractLauncherItem): Boolean = currentScreen == screen

  /** A screen posted itself on the event bus (it changed what it shows): rebind it when it is shown. */
  private fun onEvent(event: Any) {
    // Only the shown screen's own posts rebind rows; posts from other screens are ignored.
    if (event is AbstractLauncherItem && isSameScreen(event)) refreshCurrentScreenItems()
    if (event is OnboardingCompleteAction) event()
  }

  /** Rebinds the rows of the current screen. */
  fun refresh() = refreshCurrentScreenItems()

  /** The items changed (such as the favorites): the current screen shows them again */
  fun reload() = refreshCurrentScreenItems()

  /** Shows [screen] (a page opened over the current one); [force]: even when it is shown already. */
  fun enqueue(screen: AbstractLauncherItem, force: Boolean) = setCurrentScreenIfDifferent(screen, force)

  /** The page shown now. */
  val settings: AbstractLauncherItem
    get() = currentScreen

  /** Shows [items] as the current page's rows; [anim]: with the list's change animations. */
  fun detach(items: List<ListItemBase>, anim: Boolean) = addItems(items, !anim)

  // The icon groups of each icon source, kept while the launcher runs (loading them takes long).
  private val iconLists = HashMap<IconResourceLoader, List<IconGroup>>()

  fun iconSourceList(source: IconResourceLoader): List<IconGroup>? = iconLists[source]

  fun updateIconList(source: IconResourceLoader, groups: List<IconGroup>) {
    iconLists[source] = groups
  }

  /** Goes back to [screen] (the parent of the current one); true when it changed the screen. */
  fun setScreenDefault(screen: AbstractLauncherItem): Boolean = setCurrentScreenIfDifferent(screen)

  /** Whether the home page is shown. */
  fun isAtDefaultScreen(): Boolean = currentScreen === fabState

  /** A double tap on the home list locks the screen (when the lock action is on). */
  fun onDoubleTap(): Boolean = component.lockScreen.tryLock()

  /** The listener told of screen changes (the first start's); null while the home activity is paused. */
  fun setListener(listener: StateListener?) = if (listener != null) listeners.set(listener) else listeners.clear()

  /** The first start's apps are in: the home list shows them (true). */
  fun setOpen(open: Boolean) {
    if (open) notifyDataChanged()
  }

  /** The user went on past the first start: the add favorites page opens. */
  fun reset() {
    openDefaultScreen()
  }

  fun setCurrentScreenRefreshNeeded(value: Boolean) {
    isCurrentScreenRefreshNeeded = value
  }

  private fun applyScreen(screen: AbstractLauncherItem) {
    // applyScreen must not run inside itself: a screen whose detach or attach changes the screen
    // again fails this check. register and the header update run after the flag is cleared, so
    // they may change screens.
    require(!inTransition) { "Updated screen during screen transition" }

    inTransition = true
    currentScreen.clearNeedsRefresh()

    // Only allowed screens are detached or attached; the field is replaced either way.
    if (currentScreen.isAllowed()) {
      currentScreen.detach()
    }
    // The field is set before watch(), so the navigation helper sees the new screen.
    currentScreen = screen
    component.navigationHelper.watch()

    if (screen.isAllowed()) {
      screen.attach()
    }

    inTransition = false

    currentScreen.register()
    component.lifecycleHelper.themeColors.value = screen.header
  }

  fun isViewHandled(view: View) = currentScreen.onLongClick(view)

  /**
   * Lifecycle calls may come before init; they are skipped until a screen is set.
   */
  override fun onResume() { if (::currentScreen.isInitialized) currentScreen.onResume() }

  fun onPause() { if (::currentScreen.isInitialized) currentScreen.onPause() }

  private fun pruneExpired(time: Long) {
    // Expired notification rows are only rebound with a payload, not removed; the index is the
    // adapter position.
    adapter.items.forEachIndexed { orderIndex, h ->
      if (h is NotificationActionItem && h.controller.isExpired(time)) {
        adapter.notifyItemChanged(orderIndex, 3)
      }
    }
  }

  /**
   * Equal positions are refused. Dismissibility is checked on the row at the target position, and
   * only then does the screen decide.
   */
  fun canMoveItem(fromOrderIndex: Int, toOrderIndex: Int): Boolean {
    if (fromOrderIndex == toOrderIndex) return false

    val item = adapter.items[toOrderIndex]
    if (!component.modelManager.isDismissible(item)) {
      return false
    }

    return currentScreen.canMove(fromOrderIndex, toOrderIndex)
  }

  fun onItemMoved(fromOrderIndex: Int, toOrderIndex: Int) {
    // RecyclerView reads the second argument as a row count from the first, so (2, 5) rebinds rows
    // 2 to 6.
    adapter.notifyItemRangeChanged(fromOrderIndex, toOrderIndex)
  }

  fun onItemRangeChanged(fromOrderIndex: Int, toOrderIndex: Int) {
    adapter.notifyItemInserted(fromOrderIndex)
    adapter.notifyItemRangeChanged(fromOrderIndex, toOrderIndex)
  }

  /** Told when a media row's playing state or artwork changed: the row is drawn again. */
  val playbackListener: ProfileStore get() = this

  fun onPlayingChanged(item: ListItemBase, playbackChanged: Boolean) {
    val index = adapter.items.indexOf(item)
    if (index >= 0) adapter.notifyItemChanged(index)
  }

  fun onItemInserted(position: Int) {
    adapter.notifyItemInserted(position)
  }

  /** A key (a swipe left undone) went to the row at [position]: it is drawn again in place. */
  fun onKeyEvent(position: Int) {
    adapter.notifyItemChanged(position)
  }

  override fun onDataChanged(
      addedItems: List<ItemInfo>,
      removedItems: List<ItemInfo>,
      updatedItems: List<ItemInfo>
  ) {
    notifyDataChanged()
  }

  fun notifyDataChanged() {
    adapter.notifyAllChanged()
  }

  fun addItems(newItems: List<ListItemBase>, showInHierarchy: Boolean) {
    adapter.updateItems(newItems, showInHierarchy)
  }

  fun notifyRangeChanged(fromOrderIndex: Int, toOrderIndex: Int) {
    adapter.notifyItemRangeChanged(fromOrderIndex, toOrderIndex)
  }

  override fun canBeRemoved(): Boolean = currentScreen.canBeRemoved()

  fun addView(view: View) {
    currentScreen.onFocus(view)
  }

  /**
   * Only new packages are batched. The first one of a batch posts the single flush; later ones
   * join the list until the main looper runs it, so each batch is applied once.
   */
  override fun onChanged(changedItem: PackageUser, isNew: Boolean) {
    if (!isNew) return
    if (pendingItems.isEmpty()) {
      mainHandler.post(flushPendingRunnable)
    }
    pendingItems.add(changedItem)
  }

  fun isDismissible(item: ListItemBase): Boolean {
    return item is TouchBoundsItem && item.isHandleVisible
  }

  fun onViewDetached(view: View) {
    currentScreen.onClick(view)
  }

  override fun onSessionChanged(session: MediaSessionTracker.ActiveSession?) {
    // Session changes may arrive before init creates the home page; they are dropped until then.
    if (::fabState.isInitialized) fabState.onSessionChanged(session)
  }

  /**
   * Rows are matched by the item they show, so every row of that item refreshes its check and
   * rebinds with a payload.
   */
  fun removeItemsFor(touchItem: TouchBoundsItem) {
    val item = touchItem.item
    val list = adapter.items
    for (i in list.indices) {
      val h = list[i]
      if (h is TouchBoundsItem) {
        if (h.item == item) {
          h.refreshChecked()
          adapter.notifyItemChanged(i, 1)
        }
      }
    }
  }

  override fun onTimeTick(time: Long) {
    pruneExpired(time)
  }

  /**
   * force skips both the refresh-needed block and the same-page check. Pages are compared by their
   * page type, not by instance, so a new screen of the shown type is dropped and false is
   * returned.
   */
  fun setCurrentScreenIfDifferent(screen: AbstractLauncherItem, force: Boolean = false):
      Boolean {
    if (force || !isCurrentScreenRefreshNeeded) {
      if (force || currentScreen.item != screen.item) {
        applyScreen(screen)
        return true
      }
    }
    return false
  }

  fun openSettings() {
    component.context.startActivity(android.content.Intent(component.context, SettingsActivity::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  fun openDefaultScreen(): Boolean {
    val screen = AddFavoritesCard(component, null)
    return setCurrentScreenIfDifferent(screen)
  }

  fun refreshCurrentScreenItems() {
    // Rebinds rows 0 up to the current screen's item count minus one; rows of the adapter past
    // that count are left as they are.
    adapter.notifyItemRangeChanged(0, currentScreen.items.size)
  }

  fun openDefaultScreenWithAnimation(): Boolean {
    return setCurrentScreenIfDifferent(SearchScreen(component, fabState))
  }

  // Taps only the first item that is not an AppListAdapter.
  fun bindVisibleHolder(callback: HomeGridController) {
    // The return leaves bindVisibleHolder, not just the lambda. It stops at the first row that is
    // not an AppListAdapter, even when that row has no bound view holder and nothing is tapped.
    adapter.items.forEachIndexed { position, value ->
      if (value !is AppListAdapter) {
        callback.findViewHolder(position)?.let { vh -> value.handleTap(vh, vh.itemView) }
        return
      }
    }
  }

  /**
   * Any key other than the tap and swipe action keys throws SwitchCaseException.
   */
  fun onFabKeyChanged(key: String) {
    val action =
        when (key) {
          "dralalio.launcher.key.FAB_TAP_ACTION" -> fabState.fabTapAction
          "dralalio.launcher.key.FAB_SWIPE_ACTION" -> fabState.fabSwipeAction
          else -> throw SwitchCaseException(key)
        }
    setCurrentScreenIfDifferent(FabSearchItems(component, key, action))
  }

  /** Opens the choice of what the search button does for [key] (tap or swipe). */
  fun openKeyAction(key: String) = onFabKeyChanged(key)

  fun forceNavigator(): Boolean {
    return setCurrentScreenIfDifferent(fabState, true)
  }

  fun openFabScreen(): Boolean {
    return setCurrentScreenIfDifferent(fabController)
  }

  /** The page type of the current screen. */
  val currentScreen2: PageType
    get() = currentPageType

  fun getTopController(): PageType = currentPageType

  /** A checkable row was tapped: it and the rows of the same item toggle their check */
  fun setLevel(touchItem: TouchBoundsItem) = removeItemsFor(touchItem)

  val isTransitioning: Boolean
    get() = inTransition

  fun setScreen(screen: AbstractLauncherItem, force: Boolean): Boolean =
      setCurrentScreenIfDifferent(screen, force)

  fun setScreen(screen: AbstractLauncherItem): Boolean = setCurrentScreenIfDifferent(screen)

  fun notifyAllItemsChanged() = notifyDataChanged()

  /** A shortcut was picked (and pinned) on the current screen: it is left for the one it was opened from. */
  fun onShortcutClicked() {
    canBeRemoved()
  }

  /** The keyboard's search key on the search page: the first result opens. */
  fun showSearchScreen(grid: HomeGridController) = bindVisibleHolder(grid)

  /** Opens the search screen (a fling down on the home list). */
  fun openSearch(): Boolean = openDefaultScreenWithAnimation()

  /** Asks the home activity to finish (the request runs first, with the activity). */
  fun interface FinishRequest {
    fun onStateChanged(activity: android.app.Activity)
  }

  private val finishRequestData = SingleEvent<FinishRequest>()

  fun finishRequests(): androidx.lifecycle.LiveData<FinishRequest> = finishRequestData

  fun requestFinish(request: FinishRequest) {
    finishRequestData.postValue(request)
  }

  private val finishQueue = FinishQueue(this)

  /** The finish requests, as the plug-in's edit posts its result. */
  fun updateQueue(): FinishQueue = finishQueue

  val dispatcher: FinishQueue
    get() = finishQueue

  /** Opens the app stored as the button's [action]; false when none is set. */
  private fun openFabAction(fab: View, action: String?): Boolean {
    // The stored action is matched as "<id>/<type>" of an entry's key. A null action never equals
    // such a string, so it gives false.
    val app = component.dataSource.widgetFeed.entries.firstOrNull { "${it.key.id}/${it.key.type}" == action } ?: return false
    app.onOpen(component, fab, AppRow(component, 0, app), null)
    return true
  }

  /** A fling up on the search button launches the app set as its swipe-up action, else opens the search. */
  fun onFabFling(fab: View): Boolean = openFabAction(fab, fabState.fabSwipeAction) || openSearch()

  /** A tap on the search button opens the app set as its action, else the list of all apps (or goes back home from it). */
  fun onFabTap(fab: View): Boolean {
    if (openFabAction(fab, fabState.fabTapAction)) return true
    // a page that shows its own button there (a selection page's "done") takes the tap
    if ((currentScreen as? BaseScreen)?.decorationState != null) return onViewDetached(fab).let { true }
    // The tap toggles: it leaves the all-apps page for home (forced past the refresh-needed block)
    // and opens it from any other page.
    return if (currentScreen === fabController) forceNavigator() else openFabScreen()
  }

  /** A long press on the search button opens its options (tap and swipe-up action, icon; the settings). */
  fun onFabLongPress(fab: View) = DetailsDialog.showFromView(component, fab, NiagaraItem(component))

  fun openFabState(): Boolean {
    return setCurrentScreenIfDifferent(fabState)
  }

}
