package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity
import java.util.UUID
import kotlinx.coroutines.launch

class TaskerIntegration(val core: AppComponent) {

    companion object {
        private const val MAX_TASK_PREVIEW_APPS = 3

        fun buildLabel(
            shortcutApps: List<ItemInfo>,
            hidden: Int = shortcutApps.size - MAX_TASK_PREVIEW_APPS
        ): String {
            // Takes the first three labels joined with the default ", " separator. With five apps
            // and the default hidden of 2 this gives "A, B, C + 2"; with two apps hidden is -1 and
            // no suffix is added.
            var result = shortcutApps.asSequence().take(MAX_TASK_PREVIEW_APPS).joinToString { it.label }
            if (hidden > 0) {
                result += " + $hidden"
            }
            return result
        }
    }

    /**
     * Holds the enable or disable request parsed from an automation app's plugin bundle.
     */
    class ProfileState(
        val uuid: String,
        val enable: Boolean,
        val components: List<ComponentName>
    ) {
        companion object {
            /**
             * Returns null when the bundle is absent, when it has no "uuid" string, or when the
             * "enable" key is missing.
             */
            fun fromIntent(extras: Intent): ProfileState? {
                val bundle = extras.extras?.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE") ?: return null
                val uuid = bundle.getString("uuid")
                // Checks the key itself because getBoolean would read a missing "enable" as false.
                if (uuid == null || !bundle.containsKey("enable")) {
                    return null
                }
                val enable = bundle.getBoolean("enable")
                // Drops entries that cannot be parsed as component names, and uses an empty list
                // when the array is absent, so a partly valid list still gives a state.
                val components = bundle.getStringArrayList("components")
                    ?.mapNotNull { ComponentName.unflattenFromString(it) }
                    ?: emptyList()
                return ProfileState(uuid, enable, components)
            }
        }
    }

    private inner class TaskerWatcher : AppManager.AppEntry("net.dinglisch.android.taskerm") {
        /**
         * Reports removal only when none of the three watched automation apps is still installed.
         * An install is reported each time, with no such check.
         */
        override fun markNotInstalled() {
            super.markNotInstalled()
            if (!hasAutomationApp()) {
                core.modelManager.contextualManager().profileController().onAutomationAppsRemoved()
            }
        }

        override fun markInstalled() {
            super.markInstalled()
            core.modelManager.contextualManager().profileController().onAutomationAppInstalled()
        }
    }

    private inner class LlamaWatcher : AppManager.AppEntry("com.llamalab.automate") {
        override fun markNotInstalled() {
            super.markNotInstalled()
            if (!hasAutomationApp()) {
                core.modelManager.contextualManager().profileController().onAutomationAppsRemoved()
            }
        }

        override fun markInstalled() {
            super.markInstalled()
            core.modelManager.contextualManager().profileController().onAutomationAppInstalled()
        }
    }

    private inner class MacroDroidWatcher : AppManager.AppEntry("com.arlosoft.macrodroid") {
        override fun markNotInstalled() {
            super.markNotInstalled()
            if (!hasAutomationApp()) {
                core.modelManager.contextualManager().profileController().onAutomationAppsRemoved()
            }
        }

        override fun markInstalled() {
            super.markInstalled()
            core.modelManager.contextualManager().profileController().onAutomationAppInstalled()
        }
    }

    /**
     * Both handles are read from core at construction and reused by every method below.
     */
    internal val profileStore = core.modelManager
    internal val database = core.database.profileDao()

    private val taskerWatcher = TaskerWatcher()
    private val llamaWatcher = LlamaWatcher()
    private val macroDroidWatcher = MacroDroidWatcher()

    /**
     * This block must stay below the three watcher properties, because initializers run in
     * declaration order and the watchers would not yet be set here.
     */
    init {
        core.appManager.addAppInstalledListener(taskerWatcher)
        core.appManager.addAppInstalledListener(llamaWatcher)
        core.appManager.addAppInstalledListener(macroDroidWatcher)
    }

    internal fun refresh() {
        profileStore.updateQueue().enqueue(RefreshRequest())
    }

    private fun createShortcut(uuid: String): ContextualProfile {
        // The database id is not known until the row is inserted, so the generated id is written
        // back through setFeedType after the insert.
        val nu = ContextualProfile(0, uuid, 0, System.currentTimeMillis(), 0)
        nu.setFeedType(database.insert(nu).toInt())
        return nu
    }

    fun hasAutomationApp(): Boolean {
        return taskerWatcher.isInstalled ||
            llamaWatcher.isInstalled ||
            macroDroidWatcher.isInstalled
    }

    fun handleEditIntent(activity: HomeActivity) {
        val intent = activity.intent
        // The editor activity alias that launched the intent decides whether this is an enable or
        // a disable edit. Any other component is rejected.
        val enable = when (intent.component?.className) {
            "dralalio.launcher.contextual.tasker.EnableProfileEditActivity" -> true
            "dralalio.launcher.contextual.tasker.DisableProfileEditActivity" -> false
            else -> {
                // Each rejection path shows a toast, calls refresh() and returns, so no coroutine
                // is started.
                Toast.makeText(activity, R.string.toast_invalid_tasker_intent, Toast.LENGTH_SHORT)
                    .show()
                refresh()
                return
            }
        }
        if (!hasAutomationApp()) {
            Toast.makeText(activity, R.string.toast_no_tasker, Toast.LENGTH_SHORT)
                .show()
            refresh()
            return
        }
        if (!core.purchaseManager.proStatus().isPro()) {
            Toast.makeText(activity, activity.getString(R.string.purchase_pro_required), Toast.LENGTH_SHORT)
                .show()
            refresh()
            return
        }

        // A null state passes through, which covers an intent that carries no saved bundle yet.
        val profileState = ProfileState.fromIntent(intent)
        // An existing bundle must match the alias. A bundle saved with enable=true but opened
        // through the disable alias is rejected.
        if (profileState != null && profileState.enable != enable) {
            Toast.makeText(activity, R.string.toast_invalid_tasker_intent, Toast.LENGTH_SHORT)
                .show()
            refresh()
            return
        }

        // The edit runs inside the activity's lifecycle scope, so it is cancelled when the
        // activity is destroyed.
        activity.lifecycleScope.launch(block = TaskerEditIntentHandler(this, enable, profileState, activity))
    }

    fun resolveComponents(components: List<ComponentName>): List<AppShortcut> {
        val user = core.analytics2.currentUserSerial
        // Looks up each component for the current user serial. Components with no stored app id
        // are skipped, so the result can be shorter than the input, but it keeps the input order.
        return components.mapNotNull { component ->
            core.database.appDao()
                .findAppId(component.packageName, component.className, user)
                ?.let { appId -> core.appRepository().findApp(appId, false) }
        }
    }

    fun findShortcut(uuid: String): ContextualProfile? {
        return database.findByUuid(uuid)
    }

    fun createRandomTask(): ContextualProfile {
        return createShortcut(UUID.randomUUID().toString())
    }

    /**
     * Keeps the caller's string only if UUID.fromString accepts it. Any unparsable input falls
     * back to a fresh random UUID rather than failing.
     */
    fun parseOrCreateTask(uuidString: String): ContextualProfile {
        return try {
            UUID.fromString(uuidString)
            createShortcut(uuidString)
        } catch (e: IllegalArgumentException) {
            createRandomTask()
        }
    }

    fun saveShortcut(nu: ContextualProfile) {
        core.modelManager.contextualManager().profileController().updateProfile(nu)
        // Both calls after the profile update are keyed on the profile's stored id and UUID.
        database.clearApps(nu.getFeedType(), 2)
        database.removeByUuid(nu.getUuid())
    }

    fun assignApps(nu: ContextualProfile, shortcutApps: List<AppShortcut>) {
        // Uses the same list key 2 that saveShortcut clears.
        database.setApps(nu.getFeedType(), 2, shortcutApps)
    }
}
