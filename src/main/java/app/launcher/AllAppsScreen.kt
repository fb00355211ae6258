package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.scrollbar.SectionList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

class AllAppsScreen(launcher: AppComponent, homeScreen: HomeScreen) : BaseScreen(launcher, PageType.ALL, arrayOf(9), homeScreen), PurchaseModel.PurchaseStateListener {

    private val active = true
    private val adapterRef: AtomicReference<ScreenItem> = AtomicReference<ScreenItem>(AppListAdapter(launcher, launcher.preferenceStore2.getAppOrder()))
    private var toolbarVisible: Boolean = launcher.preferences.getBoolean("KEY_TOOLBAR", false)
    // The search button is only shown while the toolbar is hidden.
    private var searchBar: FabImage? = if (!toolbarVisible) FabImage(getContext(), R.drawable.ic_search_24dp) else null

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

    override fun onPurchaseStateChanged(flags: PurchaseFlags?) {
        refreshPurchases()
    }

    override fun onAppListChanged(store: PreferenceStore) {
        val shallowWrapper = AppListAdapter(this.launcher, store.getAppOrder())
        adapterRef.set(shallowWrapper)
        if (!itemList.isEmpty()) {
            itemList[0] = shallowWrapper
            if (pager.isScrollable(this)) {
                pager.scrollToPosition(0)
            }
        }
    }

    fun setSearchBar(searchBar: FabImage?) {
        this.searchBar = searchBar
    }

    override fun onLongClick(v: View): Boolean {
        launcher.modelManager.refresh()
        return true
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val hsiListAndSections: SectionList = withContext(Dispatchers.Default) {
            val allApps : List<ItemInfo> = launcher.appManager.getAppCollection().getAllApps()
            launcher.getAppOrderModel().sortItems()
            val sL = SectionList(launcher, allApps.size)
            sL.addHeader(launcher.getHeaderController().getHeaderView())
            sL.addItem(adapterRef.get())
            for (appInfo in allApps) {
                var item : AppRow = AppRow(launcher, 0, appInfo)
                if (appInfo is AppShortcut) {
                    item = launcher.iconManager.decorate(launcher, item)
                }
                sL.addItem(item)
            }
            if (launcher.purchaseManager.getFlags().getShowPlaceholder()) {
                sL.addItem(AppRow(launcher, 0, PlaceholderItem(launcher, 20)))
            }
            sL.addItem(AppRow(launcher, 0, PlaceholderItem(launcher, 21)))
            sL
        }
        setItemsAndSections(hsiListAndSections.items)
        setDecorations(hsiListAndSections.displaySections)
        launcher.scrollBar.onItemsUpdated(items)
    }

    fun toggleSearchBar() {
        toolbarVisible = !toolbarVisible
        setSearchBar(if (!toolbarVisible) FabImage(getContext(), R.drawable.ic_search_24dp) else null)
        val editor = launcher.preferences.edit()
        editor.putBoolean("KEY_TOOLBAR", toolbarVisible)
        editor.apply()
        launcher.getEventBus().post(this)
    }
}
