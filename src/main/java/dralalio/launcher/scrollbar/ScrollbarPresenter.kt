package dralalio.launcher.scrollbar

import androidx.lifecycle.MutableLiveData

import app.launcher.AbstractLauncherItem
import app.launcher.AppListAdapter2
import app.launcher.CollectionUtils
import app.launcher.FabController
import app.launcher.HomeScreenPresenter
import app.launcher.ItemInfo
import app.launcher.PageType
import app.launcher.ScrollbarCallback
import app.launcher.StatusBarAction
import dralalio.launcher.core.CoreComponent

class ScrollbarPresenter(
    private val activity: CoreComponent,
    private val homeScreen: HomeScreenPresenter,
    private val listener: FabController,
) : ScrollbarCallback {

    private var adapter: AppListAdapter2 = homeScreen.adapter
    private var hideInHome: Boolean =
        activity.preferences.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false)
    private var items: List<SectionedItemList.Section> = CollectionUtils.emptyList()
    private var currentInfo: AbstractLauncherItem? = null
    private var pendingItem: ItemInfo? = null
    private var pendingInfo: AbstractLauncherItem? = null
    private var scrolling: Boolean = false
    private var listPublished: Boolean = false

    val itemsData: MutableLiveData<List<SectionedItemList.Section>> = MutableLiveData()
    val visibilityData: MutableLiveData<Boolean> = MutableLiveData()

    init {
        activity.appConfig.callbacks.addObserver(this)
    }

    private fun flushPending() {
        // A jump needs both target parts; with either missing nothing is posted.
        val item = pendingItem ?: return
        val info = pendingInfo ?: return
        scrollToItemInfo(item, info)
    }

    private fun dispatchItem(item: ListItem) {
        val list = currentInfo?.items ?: return
        list.forEach { it.updateScrollbar(item) }
    }

    private fun postScrollCancel() {
        activity.appConfig.context.post(StatusBarAction.SCROLL_CANCEL)
    }

    /**
     * While scrolling, lets the controller react. Once settled, flushes a pending jump and, if the
     * home screen shows [currentInfo], reports each run of items accepted by tryEnable(). Without
     * a current info or its items, returns before the listener is told.
     */
    fun handleScroll(controller: ScrollbarController, scrolling: Boolean, scrollPosition: Int) {
        this.scrolling = scrolling
        if (!scrolling) {
            // Compared before the null checks below, which return without telling the listener.
            val onHomeScreen = homeScreen.currentScreen == currentInfo
            val info = currentInfo ?: return
            val items = info.items ?: return
            // Scrolling is now false, so this re-records the jump and posts it.
            flushPending()
            var cachedStart = 0
            // Runs to size inclusive: the extra index ends the last run. With tryEnable results
            // [true, true, false, true], it reports (0, 2) at index 2 and (3, 1) at index 4.
            for (index in 0..items.size) {
                if (index < items.size && items[index].tryEnable()) continue
                if (onHomeScreen) {
                    val count = index - cachedStart
                    // Zero-length runs, from adjacent rejected items, are not reported.
                    if (count > 0) homeScreen.onItemMoved(cachedStart, count)
                }
                cachedStart = index + 1
            }
        } else {
            controller.invalidateRecycler()
        }
        listener.setVisible(scrolling)
    }

    fun setHideInHome(hide: Boolean) {
        hideInHome = hide
        updateVisibility()
    }

    /** Performs the pending jump, if any, and clears the pending state. */
    fun clearPending(controller: ScrollbarController) {
        val pending = pendingItem ?: return
        // Without a pending info nothing scrolls, but the item is still cleared.
        pendingInfo?.let { info ->
            homeScreen.setScreen(info, false)
            val position = adapter.indexOfItem(pending)
            // A negative index means the adapter lacks the item, so no scroll.
            if (position >= 0) controller.scrollToSection(position)
            pendingInfo = null
        }
        pendingItem = null
    }

    fun setItems(items: List<SectionedItemList.Section>) {
        this.items = items
        // Stored sections are only re-emitted while they are the published list.
        if (listPublished) itemsData.setValue(items)
    }

    override fun onCancel() {
        postScrollCancel()
    }

    fun isScrolling(): Boolean = scrolling

    /** The sections the scrollbar shows. */
    fun items(): androidx.lifecycle.LiveData<List<SectionedItemList.Section>> = itemsData

    /** Whether the scrollbar is shown on the current screen. */
    fun dragging(): androidx.lifecycle.LiveData<Boolean> = visibilityData

    /** The screen's rows changed: the scrollbar takes its sections again once it is shown. */
    fun markRefresh(screen: AbstractLauncherItem) {
        if (currentInfo == screen || homeScreen.isSameScreen(screen)) onItemInfo(screen)
    }

    fun postScrollToTop() {
        activity.appConfig.context.post(StatusBarAction.SCROLL_TO_TOP)
    }

    fun onItemInfo(info: AbstractLauncherItem) {
        if (info.canExpand) {
            // Expandable entries publish the stored index instead of their own decorations.
            if (!listPublished) {
                itemsData.setValue(items)
                listPublished = true
            }
        } else {
            currentInfo = info
            // Cleared so the next expandable entry publishes the stored sections again.
            listPublished = false
            itemsData.setValue(info.decorations)
        }
    }

    fun updateVisibility(
        atHome: Boolean = homeScreen.currentScreen2 == PageType.HOME,
    ) {
        val visible = !(hideInHome && atHome)
        // Skips re-emitting an unchanged value; the first call always emits.
        if (visibilityData.value == null || visibilityData.value != visible) {
            visibilityData.setValue(visible)
        }
    }

    /**
     * Records the target; when not scrolling, also posts the scroll-to-item action. [clearPending]
     * performs the actual jump.
     */
    fun scrollToItemInfo(item: ItemInfo, info: AbstractLauncherItem) {
        pendingItem = item
        pendingInfo = info
        // While scrolling the jump only waits; handleScroll flushes it once scrolling settles.
        if (!scrolling) activity.appConfig.context.post(StatusBarAction.SCROLL_TO_ITEM_INFO)
    }

    override fun idChanged(id: Long) = Unit

    fun cancelRecyclerScroll() {
        activity.appConfig.context.post(StatusBarAction.SCROLL_RECYCLER_VIEW_CANCEL)
    }

    /** A dialog opens over the list: a running scroll stops */
    fun refresh() = cancelRecyclerScroll()

    /** A page closes: a running scroll stops */
    fun onClose() = onCancel()

    /** Headers scroll to the top; other sections go to the controller and the current info's items. */
    fun onItemBound(controller: ScrollbarController, item: SectionedItemList.Section) {
        if (item.isHeader) {
            // Mid-transition, a header bind does not scroll to the top.
            if (!homeScreen.isTransitioning) postScrollToTop()
            return
        }
        // The fab screen opens only while the stored sections are shown.
        if (listPublished) homeScreen.openFabScreen()
        controller.scrollToItem(item)
        dispatchItem(item.item)
        homeScreen.notifyAllItemsChanged()
    }
}
