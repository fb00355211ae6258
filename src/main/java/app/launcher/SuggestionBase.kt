package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * A source of contextual suggestions on the home screen: it decides which apps to suggest ([getItems]) and
 * how each shows ([createItemView]); [getStore] is the home screen that shows them.
 */
abstract class SuggestionBase(
    private val component: AppComponent,
    private val homeScreen: HomeScreen,
) {
    /**
     * Returns the [AppComponent] given at construction, not an Android context.
     */
    fun getContext(): AppComponent = component

    fun getStore(): HomeScreen = homeScreen

    /** The apps suggested now. */
    abstract fun getItems(): List<AppEntry>

    /** The view of a suggested [entry], or null for the default one. */
    abstract fun createItemView(entry: AppEntry): ItemView?

    /** The source is no longer used: release what it registered. */
    open fun onDestroy() {}
}
