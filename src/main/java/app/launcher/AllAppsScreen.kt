package app.launcher

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.scrollbar.SectionList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

class AllAppsScreen(launcher: AppComponent, homeScreen: HomeScreen) : BaseScreen(launcher, PageType.ALL, arrayOf(9), homeScreen), PurchaseStateStore.PurchaseStateListener {

    private val active = true
    private val adapterRef: AtomicReference<ScreenItem> = AtomicReference<ScreenItem>(AppListAdapter(launcher, launcher.preferenceStore2.getAppOrder()))
    private var toolbarVisible: Boolean = launcher.preferences.getBoolean("KEY_TOOLBAR", false)
    // The search button is only shown while the toolbar is hidden.
    private var searchBar: FabImage? = if (!toolbarVisible) FabImage(context, R.drawable.ic_search_24dp) else null

    override val searchBarValue: FabImage?
        get() = searchBar

    override val isActive: Boolean
        get() = active

    override val isHeaderEnabled: Boolean
        get() = false

    override val hasSearchBar: Boolean
        get() = true

    init {
        setupViews()
        launcher.purchaseManager.addPurchaseListener(this)
    }

    override fun onViewShown(view: View?) {
        super.onViewShown(view)
        launcher.modelManager.refresh()
    }

    override fun onPurchaseStateChanged(flags: PurchaseFlags) {
        refreshPurchases()
    }

    override fun onAppListChanged(store: PreferenceStore) {
        val shallowWrapper = AppListAdapter(this.launcher, store.getAppOrder())
        adapterRef.set(shallowWrapper)
        if (!itemList.isEmpty()) {
            itemList[0] = shallowWrapper
            if (isInManager()) {
                manager.notifyRangeChanged(0, 1)
            }
        }
    }

    fun setSearchBar(searchBar: FabImage?) {
        this.searchBar = searchBar
        updateFabState()
    }

    /** Apps were added, removed or changed (the install watcher stored them): the shown list is built again. */
    private val appsListener = object : DataListener {
        override fun onDataChanged(addedItems: List<ItemInfo>, updatedItems: List<ItemInfo>, removedItems: List<ItemInfo>) {
            if (isInManager()) refreshPurchases()
        }
    }

    init {
        launcher.dataSource.addDataListener(appsListener)
    }

    /** An app was hidden or shown again (the hidden items' feed changed): the list is built again, shown or not. */
    private val hiddenListener = feedChangeListener({ launcher.feeds.widgetFeed.id }, ::onHiddenChanged)

    private fun onHiddenChanged() {
        launcher.launch(Dispatchers.Main) { updateHsiListAndScrollbarAsync() }
    }

    init {
        launcher.feeds.manager.addListener(hiddenListener)
    }

    /** The purchase state changed: the rows are built again. */
    private fun refreshPurchases() {
        scope.launch(Dispatchers.Main) { updateHsiListAndScrollbarAsync() }
    }

    // The search button (FAB) of the home activity: its icon and colors, shown while the list is not scrolled.

    /** What the home activity's search button shows. */
    class FabViewModel {
        val fabState = MutableLiveData<FabState?>()
        val fabStyle = MutableLiveData<ArtworkListener>()
    }

    val activityViewModel = FabViewModel()

    private var fabVisible = true

    /** Binds [fab] to the state of the button while [activity] lives. */
    fun bindLifecycle(activity: AppCompatActivity, fab: FloatingActionButton) {
        updateFabState()
        activityViewModel.fabState.observe(activity, IconObserver<Any>(this, fab, activity))
    }

    /** The home colors changed: the button takes them. */
    fun applyConfig(fab: FloatingActionButton, colors: ArtworkListener) {
        activityViewModel.fabStyle.value = colors
        applyStyle(fab, colors)
    }

    fun applyStyle(button: FloatingActionButton, style: ArtworkListener) {
        button.backgroundTintList = ColorStateList.valueOf(style.foregroundColor())
        button.imageTintList = ColorStateList.valueOf(style.backgroundColor())
    }

    /** Changes the button: hidden while there is no icon, shown again with the new one. */
    fun updateButton(button: FloatingActionButton, owner: AppCompatActivity, change: () -> Unit) {
        if (owner.isDestroyed) return
        val state = activityViewModel.fabState.value
        change()
        if (state?.image == null) button.hide() else button.show()
    }

    /** The scrollbar tells whether it is being dragged ([ScrollbarPresenter.handleScroll]): the button steps aside meanwhile. */
    fun setVisible(scrollbarDragged: Boolean) {
        fabVisible = !scrollbarDragged
        updateFabState()
    }

    private fun updateFabState() {
        activityViewModel.fabState.value = if (fabVisible) FabState(searchBar, false) else FabState(null, false)
    }

    override fun onLongClick(v: View): Boolean {
        launcher.modelManager.refresh()
        return true
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val hsiListAndSections: SectionList = withContext(Dispatchers.Default) {
            val allApps : List<ItemInfo> = launcher.dataSource.widgetFeed.entries
            val sL = SectionList(launcher, ArrayList(allApps.size + 2))
            sL.addItem(adapterRef.get())
            for (appInfo in allApps) {
                sL.addItem(launcher.appRowFactory.createBlacklistEntry(launcher, AppRow(launcher, 0, appInfo)))
            }
            if (launcher.purchaseManager.getFlags().getShowPlaceholder()) {
                sL.addItem(AppRow(launcher, 0, PlaceholderItem(launcher, 20)))
            }
            sL.addItem(AppRow(launcher, 0, PlaceholderItem(launcher, 21)))
            sL
        }
        setItemsAndSections(hsiListAndSections.items)
        setDecorations(hsiListAndSections.displaySections)
        launcher.scrollBar.markRefresh(this)
    }

    fun toggleSearchBar() {
        toolbarVisible = !toolbarVisible
        setSearchBar(if (!toolbarVisible) FabImage(context, R.drawable.ic_search_24dp) else null)
        val editor = launcher.preferences.edit()
        editor.putBoolean("KEY_TOOLBAR", toolbarVisible)
        editor.apply()
        launcher.getEventBus().post(this)
    }
}
