package app.launcher

import android.content.SharedPreferences
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.widget.ResizableWidgetCell
import dralalio.launcher.widget.WidgetPreviewHsi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The home page of the list (PageType.HOME): the screen the launcher returns to. It reads what the search button
 * does on a tap and on a swipe.
 */
class HomeScreen(
    component: AppComponent,
    val adapter: AppListAdapter2
) : AbstractLauncherItem(component, PageType.HOME, arrayOf(0, 1, 2), null) {

    override val isEnabled: Boolean get() = true

    /** What a tap on the search button opens (null: the default). */
    val fabTapAction: String?
        get() = host.preferences.getString("dralalio.launcher.key.FAB_TAP_ACTION", null)

    /** What a swipe on the search button opens (null: the default). */
    val fabSwipeAction: String?
        get() = host.preferences.getString("dralalio.launcher.key.FAB_SWIPE_ACTION", null)

    /** Whether the home widget takes the place of the clock (at the top of the page). */
    val isSwapClockWithWidget: Boolean
        get() = host.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)

    /** The favorites' top padding changed: lays the clock row (and the rows under it) out again. */
    fun rebuildClockHsi() {
        // Only while in the manager; attach builds the rows again anyway.
        if (isInManager()) manager.refresh()
    }

    /** Shows the home widget: with the clock swapped for it, it is the first row. */
    fun scrollToWidget() {
        // Scrolling to the top reaches the widget only when it is the first row, that is, while it
        // is swapped with the clock.
        host.statusBar.controller.setAction(StatusBarAction.SCROLL_TO_TOP)
    }

    /** The home widget's height changed: its row is bound again. */
    fun onWidgetResized() {
        if (isInManager()) manager.refresh()
    }

    override fun isAllowed(): Boolean = true

    // The card of the active media session (null: none plays).
    private var mediaCard: MediaHsi? = null

    /** The active media session changed (null: none is left): its card shows under the clock. */
    fun onSessionChanged(session: MediaSessionTracker.ActiveSession?) {
        // colorScheme is compared with the session id: a match keeps the card and rebinds only its
        // notification, with no rebuild of the rows.
        val card = mediaCard
        if (card != null && session != null && card.colorScheme == session.id) {
            // the same session, its notification updated
            card.bindHost(session.notification)
            return
        }
        // The old card is released before it is replaced; a null session leaves no card.
        card?.release()
        mediaCard = session?.let { MediaHsi(host, it) }
        rebuildRows()
    }

    // The rows of the page: the at-a-glance tile (clock, date), the media card, the home widget (above the clock
    // when it replaces it), the info cards waiting to be shown, the most used apps, the favorites.
    override suspend fun updateHsiListAndScrollbarAsync() {
        val rows = ArrayList<BlacklistEntry>()
        val showClock = host.preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        val widget = (host.feeds.currentFeed.activeItem as? ResizableWidgetCell)?.let { WidgetPreviewHsi(host, it, 0) }
        // Order matters: with the swap on, the widget goes above the clock, else under the media
        // card.
        if (widget != null && isSwapClockWithWidget) rows.add(widget)
        // The clock row is always added; showClock only tells it whether to show the clock.
        rows.add(ClockWidgetItem(host, showClock, true, isSwapClockWithWidget, 0))
        val card = mediaCard
        // The card is kept across rebuilds even while the preference hides it.
        if (card != null && host.preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)) rows.add(card)
        if (widget != null && !isSwapClockWithWidget) rows.add(widget)
        for (prompt in host.analytics.prompts()) {
            rows.add(prompt.second.resolve(prompt.first, ActionRow.ItemHost(host, prompt)))
        }
        // the music apps, while headphones are connected (under their tutorial card)
        for (entry in mediaSuggestions.getItems()) {
            // A plain app row is the fallback when the source gives no view for the entry.
            rows.add(mediaSuggestions.createItemView(entry) ?: AppRow(host, 0, entry))
        }
        // A contextual profile switched on (Tasker) shows its apps in place of the favorites.
        val favorites = host.modelManager.contextualManager().profileController().activeApps ?: host.feeds.pinnedFeed.items
        // the most used apps that are not favorites, above them (the usage ranking empties the list while
        // "Most used apps" is off)
        for (app in host.feeds.suggestedFeed.items) {
            // Favorites are skipped here, so no app shows twice.
            if (app !in favorites) rows.add(AppRow(host, 0, app))
        }
        // "Smart sort": the favorites by their usage, the most used first
        val smartSort = host.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true)
        // sortedByDescending builds a new list, so the feed's own order stays; with smart sort off
        // the stored order is used.
        for (favorite in if (smartSort) favorites.sortedByDescending { it.row } else favorites) {
            rows.add(AppRow(host, 0, favorite).apply { isFavorite = true })
        }
        updateItems(rows)
        markRefreshIfInManager()
    }

    /** Builds the rows again on the main thread (the page is shown, a card or a favorite came or went). */
    fun rebuildRows() {
        // On the main dispatcher, since the rows go to the adapter, which is changed on the main
        // thread.
        host.launch(Dispatchers.Main) { updateHsiListAndScrollbarAsync() }
    }

    /**
     * The id is passed as a lambda, read when a change arrives rather than now.
     */
    private val favoritesListener = feedChangeListener({ host.feeds.pinnedFeed.id }, ::rebuildRows)

    // The usage ranking replaced the most used apps (and their usage, which smart sort orders the favorites by).
    private val mostUsedListener = feedChangeListener({ host.feeds.suggestedFeed.id }, ::rebuildRows)

    // The home widget was added, replaced or removed.
    private val widgetListener = object : SingletonFeed.Listener {
        override fun onFeedChanged(feed: SingletonFeed) = rebuildRows()
    }

    // Replace clock was turned on or off: the home widget moves above or under the clock.
    private val swapClockListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET") rebuildRows()
    }

    // The music apps suggested while headphones are connected (Settings, Features, "Music").
    private val mediaSuggestions = MediaSuggestionSource(host, this)

    /** The suggested apps of a suggestion source changed: the rows are built again with them. */
    @JvmName("updateSuggestions")
    fun updateItems(suggested: List<AppEntry>) = rebuildRows()

    // The music apps were chosen again (Features, "Music", or an app's details): the suggestions follow.
    private val mediaFeedListener = feedChangeListener({ host.feeds.recentFeed.id }, ::onMediaAppsChanged)

    private fun onMediaAppsChanged() {
        mediaSuggestions.onRefresh()
        rebuildRows()
    }

    /**
     * This block comes after every listener property: Kotlin runs initializers in order, and an
     * earlier block would register nulls.
     */
    init {
        host.feeds.manager.addListener(favoritesListener)
        host.feeds.manager.addListener(mostUsedListener)
        host.feeds.manager.addListener(mediaFeedListener)
        host.feeds.currentFeed.addListener(widgetListener)
        // SharedPreferences holds its listeners weakly, so this one is kept in a field and not
        // passed as a bare lambda.
        host.preferences.registerOnSharedPreferenceChangeListener(swapClockListener)
        host.analytics.addPromptListener { rebuildRows() }
    }

    override fun attach() {
        super.attach()
        // The suggestions refresh first, so the build that follows sees the current ones.
        mediaSuggestions.onRefresh()
        rebuildRows()
    }
}
