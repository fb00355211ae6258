/*
 * Drives launcher startup behind a first start dialog that can't be cancelled or collapsed.
 * Construction sets a listener on the model manager, flags the current screen for refresh, starts
 * loading and registers with the system state. A list of apps, whether picked or loaded, goes
 * through onSelectionMade, which fills the item manager and sets ready. finishBoot later clears
 * the refresh flag set in the constructor, and markBooted records that the user went past the
 * dialog.
 */
package app.launcher

import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.AppListInitializer
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.BaseModule

class DialogOwner(private val host: AppComponent, private val firstLaunch: Boolean) : BaseModule(), FavoritesCallback {

    var booted = false
        private set

    /**
     * Starts true on a first launch and false otherwise, and becomes true once apps are in place;
     * setValue must be called on the main thread.
     */
    val ready: MutableLiveData<Boolean> = MutableLiveData(firstLaunch)

    init {
        host.modelManager.setListener(HostListener(host))
        host.modelManager.setCurrentScreenRefreshNeeded(true)
        startLoading()
        host.systemState.addObserver(this)
    }

    override fun isCancelable(): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun createModel(host: DialogHost): FirstStartDialog {
        return FirstStartDialog(host, this)
    }

    private fun startLoading() {
        if (!firstLaunch) {
            // When this is not a first launch, an AppListInitializer is created with this object
            // as its callback.
            AppListInitializer(host, this)
        } else {
            // ready already starts true here, but setting it again still dispatches the value to
            // observers.
            ready.setValue(true)
        }
    }

    fun onSelectionMade(packages: List<AppEntry>, systemUser: SystemStateTracker) {
        host.itemManager.replaceItems(emptyList(), packages, emptyList())
        // the usage ranking replaces the apps read as most used
        host.mediator.refresh()
        ready.setValue(true)
        host.appDrawer.setOpen(true)
        host.widgetManager.save()
        systemUser.saveState()
    }

    fun finishBoot() {
        if (!firstLaunch) {
            // Only launches that are not the first record the item count and write fixed values
            // under the changelog and boot state keys.
            host.bootPrefs.entryCount = host.itemManager.section.items.size

            host.preferences.edit {
                putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 453)
                putInt("dralalio.launcher.key.BOOT_STATE", 1)
            }
        }

        host.modelManager.let {
            it.setCurrentScreenRefreshNeeded(false)
            it.forceNavigator()
        }
    }

    override fun onAppsLoaded(apps: List<AppEntry>, tracker: SystemStateTracker) = onSelectionMade(apps, tracker)

    /** Whether the user went on past the first start dialog */
    fun isValid() = booted

    /** The user went on past the first start dialog */
    fun onContinue() = markBooted()

    fun markBooted() {
        booted = true
        host.bootPrefs.booted = true
        host.screenManager.reset()
    }
}
