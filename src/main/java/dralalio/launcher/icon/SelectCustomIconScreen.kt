/*
 * Lets the user pick a replacement icon for one app entry from an icon source. On the first list
 * update it reuses groups cached by the model manager, or streams icons and categories from the
 * source, adds a leading "All" group and caches the result. Drawables are loaded and badged on the
 * IO dispatcher and cached by position. Choosing an icon reloads it, passes it to the icon pack
 * loader and then runs selection handling, which marks the entry for refresh.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View
import dralalio.launcher.R
import app.launcher.AlphaDrawable
import app.launcher.BaseScreen
import app.launcher.BlacklistEntry
import app.launcher.PageType
import app.launcher.ToolbarConfig
import app.launcher.AppEntry
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
    context: AppComponent,
    val iconSource: IconResourceLoader,
    private val iconItem: AppEntry
) : BaseScreen(context, PageType.CUSTOM_ICON), IconSource {
    private val loadingState = context.appConfig.loading
    private val iconStore = context.iconManager.iconBitmapFactory
    var groups: List<IconGroup> = emptyList()
        private set
    /**
     * Keyed by icon position and capped at 100 entries, with least recently used ones evicted, so
     * getCachedDrawable can return null for a position loaded earlier.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)
    private var loading = false
    override val header = ToolbarConfig(host.context.getString(R.string.concatenation_dot, host.context.getText(R.string.app_options_edit_icon), iconItem.title))

    override fun equals(other: Any?): Boolean {
        return this === other || other is SelectCustomIconScreen && super.equals(other) && iconSource == other.iconSource && iconItem == other.iconItem
    }

    override fun hashCode() = 31 * (31 * super.hashCode() + iconSource.hashCode()) + iconItem.hashCode()
    override suspend fun loadDrawable(position: Int): Drawable? {
        val icon = withContext(Dispatchers.IO) {
            iconStore.badgeDrawable(iconSource.loadDrawable(position), host.analytics2.myUserHandle, false)
        }

        // Only successful loads are cached, so a null result is simply loaded again on the next
        // request.
        if (icon != null) {
            drawableCache.put(position, icon)
        }

        return icon
    }

    override fun setCustomIcon(info: IconInfo) {
        // The coroutine runs on its own, so handleSelection below usually runs before the new icon
        // reaches the icon pack loader.
        host.launch {
            val icon = withContext(Dispatchers.IO) {
                iconSource.loadDrawable(info.position)
            }
            if (icon != null) {
                host.iconPackLoader.updateIcon(iconItem, ShortcutEntry(info, icon))
            }
        }

        handleSelection()
    }

    override fun createActionBarConfig() = AlphaDrawable(context, R.drawable.ic_search_24dp)
    override fun getCachedDrawable(position: Int) = drawableCache[position]

    override fun isBusy() = loading
    override fun onResume() {
        super.onResume()
        // The shared loading flag from the app config stays true while this screen is resumed and
        // is cleared in onPause.
        loadingState.value = true
    }

    override fun handleSelection(): Boolean {
        // A refresh is requested only when the base class reports that it handled the selection.
        if (super.handleSelection()) {
            host.notificationController
                .setNeedsRefresh(iconItem, header.text)
            return true
        }
        return false
    }

    override fun onItemsChanged(added: List<AppEntry>, removed: List<AppEntry>, changed: List<AppEntry>) {
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        updateVisibilityAndScroll()
    }

    // Shows the group bar once icon groups are known
    private fun updateVisibilityAndScroll() {
        if (groups.isEmpty()) {
            return
        }

        host.dialogManager.replaceCurrent(SelectionDialog(host, IconGroupBar(host, this)))
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Non-empty groups mean loading already finished, so repeated calls return here instead of
        // loading again.
        if (groups.isNotEmpty()) {
            return
        }

        val cachedGroups = host.modelManager.iconSourceList(iconSource)
        if (cachedGroups != null) {
            this.groups = cachedGroups

            val firstGroup = cachedGroups.firstOrNull()
            // Only the first group is listed: with cached groups All(50) and Flags(10), 50 holders
            // are shown.
            updateItems(firstGroup?.icons?.mapTo(ArrayList<BlacklistEntry>()) { CustomIconViewHolder(host, this, it) } ?: ArrayList(0))
        } else {
            host.hsiListOptions.isLoading = true
            updateItems(mutableListOf())
            val loadedIconInfo = mutableListOf<IconInfo>()

            iconSource.loadIcons().collect { result ->
                when (result) {
                    is IconResourceLoader.IconListResult.Items -> {
                        loadedIconInfo += result.items
                        // Each batch goes both into loadedIconInfo and straight into the visible
                        // list, so icons appear while loading continues.
                        items.addAll(result.items.map { CustomIconViewHolder(host, this, it) })
                        onItemsUpdated()
                    }

                    is IconResourceLoader.IconListResult.Categories -> {
                        val categories = result.categories
                        // Leading group that holds every icon loaded so far
                        categories.add(0, IconGroup("All", loadedIconInfo))
                        groups = categories
                    }
                }
            }

            // If the source never emits Categories, groups stay empty, nothing is cached and the
            // next call loads everything again.
            if (groups.isNotEmpty()) {
                host.modelManager.updateIconList(iconSource, this.groups)
            }

            host.hsiListOptions.isLoading = false
        }
    }

    override fun onPause() {
        super.onPause()
        loadingState.value = false
    }

    // Group whose icons are listed (null before the groups are known).
    var shownGroup: IconGroup? = null
        private set

    // Lists the icons of one group.
    fun showGroup(group: IconGroup) {
        shownGroup = group
        // Builds new holders for the chosen group and replaces the whole list.
        updateItems(group.icons.mapTo(ArrayList<BlacklistEntry>()) { CustomIconViewHolder(host, this, it) })
    }

}
