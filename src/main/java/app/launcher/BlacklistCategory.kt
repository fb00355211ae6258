/*
 * Builds a launcher page category that lists the apps in the widget feed as hidden apps, and
 * rebuilds its rows whenever that feed changes. Creating an instance registers a feed listener
 * whose callback launches the list and scrollbar update. openHiddenAppsList fills the page through
 * a SectionBuilder. The companion's hideAppsWithPrompt opens hidden-app handling, first showing an
 * explanation dialog when the feed is empty.
 */
package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.scrollbar.SectionBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BlacklistCategory(component: AppComponent)
    : AppCategory(component, PageType.BLACKLIST, arrayOf(9)) {

    private val editItem = AlphaDrawable(context, R.drawable.ic_edit_24dp)

    /** An app was hidden or shown again: the page's rows are built again. */
    private val hiddenListener = feedChangeListener({ host.feeds.widgetFeed.id }, ::rebuildRows)

    init {
        // Registering in init means every new instance adds its own listener, including the one
        // created in the non-empty branch of hideAppsWithPrompt.
        host.feeds.manager.addListener(hiddenListener)
    }

    private fun rebuildRows() {
        // The update is launched on the main dispatcher, so the listener returns without waiting
        // for the rebuild.
        scope.launch(Dispatchers.Main) { updateHsiListAndScrollbarAsync() }
    }

    override fun createCategoryHeader(): ItemFlags?
        = ItemFlags(context.getText(R.string.category_blacklist), flags = 1)

    override fun onLongClick(): Boolean {
        host.appConfig.context.logEvent(StatusBarAction.LAUNCH_SETTINGS)
        return true
    }

    override fun invokeSync() {
        super.invokeSync()

        host.scrollBar.onClose()
    }

    override fun getEditItem() = editItem

    override fun onClick(view: View) {
        super.onClick(view)

        manager.setScreenDefault(HiddenAppsPage(host))
    }

    override fun openHiddenAppsList(): Boolean {
        val availableItems = host.feeds.widgetFeed.items
        // The size hint is the feed count, but two extra entries come first. With 3 feed items the
        // list holds 5 entries: adapter, header, then three rows.
        val sectionBuilder = SectionBuilder(host, availableItems.size)

        sectionBuilder.addItem(AppListAdapter(host, null))
        sectionBuilder.addItem(HeaderConfig(host, R.string.category_blacklist))
        for (item in availableItems) {
            sectionBuilder.addItem(AppRow(host, 0, item))
        }

        // Both fields are replaced together, so items and sections always come from the same
        // build.
        items = sectionBuilder.items
        displaySections = sectionBuilder.displaySections
        return true
    }

    companion object {
        /**
         * Resets to the default screen before installing the given item as the default.
         */
        private fun hideApp(component: AppComponent, item: AbstractLauncherItem) {
            // Show default app view
            component.modelManager.openDefaultScreen()

            component.modelManager.setScreenDefault(item)

            // Log menu action
            component.backupManager2.logEvent("menu_open_hidden_apps")
        }

        fun hideAppsWithPrompt(component: AppComponent) {
            if (component.feeds.widgetFeed.items.isEmpty()) {
                // Nothing is hidden yet: explain the feature before opening the page
                component.dialogManager.show {
                    setHeaderText(R.string.hide_apps_optimize_app_list)
                    setMessage(R.string.hide_apps_explanation)
                    setPositiveButton(R.string.hide_apps_title) { sheet, _ ->
                        component.controller.allowRefresh(8L)
                        // The hide-apps view opens only after the sheet is dismissed, not when the
                        // button is pressed.
                        sheet.addCallback(object : ActionSheetDialog.ActionCallback {

                            override fun onDismissed() {
                                // Start the hide apps view
                                hideApp(component, HiddenAppsPage(component))
                            }
                        })
                    }
                    setNegativeButton(R.string.button_cancel) { _, _ ->
                        component.controller.allowRefresh(8L)
                    }
                }
            } else {
                // With apps already hidden, a new BlacklistCategory is opened instead of
                // HiddenAppsPage.
                hideApp(component, BlacklistCategory(component))

                // Refresh is allowed on each path: the positive button, cancel, and this branch.
                component.controller.allowRefresh(8L)
            }
        }
    }
}
