package app.launcher

import androidx.core.content.edit
import dralalio.launcher.core.FullCoreComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsageManager(private val launcher: FullCoreComponent) : FilteredListObserver(arrayOf(9)), ScrollbarCallback {

    companion object {

    }

    private var lastUpdateTime = 0L

    init {
        launcher.appConfig.settings.addListener(this)
        launcher.shareModel.addListener(this)
    }

    /**
     * Returns 0 until the first ranking is stored under this key.
     */
    fun getHighUsageCount() =
            launcher.preferences.getInt("dralalio.launcher.key.HIGH_USAGE_COUNT_v2", 0)

    override fun onDataReset() = Unit

    override fun onListsChanged(
        apps: List<AppEntry>,
        folders: List<AppEntry>,
        tasks: List<AppEntry>
    ) = Unit

    override fun onTimeTick(now: Long) {
        // Re-rank at most every two hours (a ranking asked for in between, as at the first start, does not put it off)
        if (now - lastUpdateTime >= 2L * 60 * 60 * 1000) {
            lastUpdateTime = now
            updateMostUsedApps()
        }
    }

    fun updateMostUsedApps() {
        launcher.launch {
            val usage = MostUsedApps(launcher)
            // Ranking runs off the main thread; the count and home screen are updated only after
            // it returns.
            val ranking = withContext(Dispatchers.Default) {
                usage.rankApps()
            }
            launcher.preferences.edit {
                putInt("dralalio.launcher.key.HIGH_USAGE_COUNT_v2", ranking.count)
            }

            launcher.shareModel.homeScreenManager.updateApps(ranking.apps)
            launcher.shareModel.refresh()
        }
    }

    /** The most used apps were switched on or off: ranks them anew. */
    fun refresh() = updateMostUsedApps()

    /** Whether the device has a large screen (a tablet: 600dp and wider) */
    fun isLargeScreen(): Boolean = launcher.context.resources.configuration.smallestScreenWidthDp >= 600

    override fun onItemChanged(position: Int, newItem: AppEntry) {
        super.onItemChanged(position, newItem)
        // Re-ranks on every item change, outside the two-hour throttle, without moving
        // lastUpdateTime.
        updateMostUsedApps()
    }

    val isHeavyUser: Boolean get() {
        // Needs a count above 3200: 3200/128 is exactly 25 and fails, while 3201 gives about
        // 25.008.
        return getHighUsageCount() / 128.0f > 25
    }
}
