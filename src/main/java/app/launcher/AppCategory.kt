package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * A screen of the app list that shows one category of apps (such as the hidden apps), with a
 * header, an edit button and its own list once opened.
 */
abstract class AppCategory(
    component: AppComponent,
    pageType: PageType,
    values: Array<Int?>
) : BaseScreen(component, pageType, values) {

    /** The header shown above the category, or none. */
    open fun createCategoryHeader(): ItemFlags? = null

    /** A long click on the category's header; true when handled. */
    open fun onLongClick(): Boolean = false

    /** Brings the category's state up to date when it is shown. */
    open fun invokeSync() {}

    /** The icon of the edit button. */
    open fun getEditItem(): AlphaDrawable? = null

    /** Fills the list of the category; true when it did. */
    open fun openHiddenAppsList(): Boolean = false

    /** The category's rows are built by [openHiddenAppsList] and shown. */
    override suspend fun updateHsiListAndScrollbarAsync() {
        // The rows are replaced only when openHiddenAppsList reports that it filled the list. On
        // false the current rows stay as they are.
        if (openHiddenAppsList()) {
            setItemsAndSections(items)
            markRefreshIfInManager()
        }
    }
}
