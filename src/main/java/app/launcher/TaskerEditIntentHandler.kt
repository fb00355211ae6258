/*
 * Handles an edit request in one of two ways: letting the user choose among stored profiles, or
 * opening the editor for the profile named by the request. It runs as a suspend function given a
 * coroutine scope. Database reads and shortcut creation happen on Dispatchers.Default, and screen
 * changes and toasts follow back in the caller's context.
 */
package app.launcher

import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TaskerEditIntentHandler(
    private val integration: TaskerIntegration,
    private val addNewItem: Boolean,
    private val state: TaskerIntegration.ProfileState?,
    private val activity: HomeActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The else branch relies on this null check, so state is known to be non-null there.
        if (!addNewItem || state == null) {
            // Let the user pick one of the stored profiles
            val profileItems: List<ProfileDialog.ProfileItem> = withContext(Dispatchers.Default) {
                try {
                    val profiles = integration.database.getProfiles()
                    val list = ArrayList<ProfileDialog.ProfileItem>()
                    for (profile in profiles) {
                        val entries = integration.database.getEntries(profile.getFeedType(), 2)
                        val item = if (entries.isNotEmpty()) {
                            val labels = entries.asSequence()
                                .map { integration.core.appEntries.find(it, false) }
                                .take(3)
                                .toList()
                            // The second argument is entries.size minus 3, so with two entries it
                            // is -1; at most three mapped labels are passed.
                            val summary = TaskerIntegration.buildLabel(labels, entries.size - 3)
                            ProfileDialog.ProfileItem(summary, profile)
                        } else {
                            null
                        }
                        // Profiles with no entries yield null here, so they are left out of the
                        // list.
                        item?.let { list.add(it) }
                    }
                    // The add item goes last and only when addNewItem is set, so the list can be
                    // non-empty even with no profiles.
                    if (addNewItem) {
                        list.add(ProfileDialog.AddItem)
                    }
                    list
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                    emptyList()
                }
            }

            if (profileItems.isNotEmpty()) {
                integration.profileStore.setScreen(EmptySectionsAdapter(integration.core))
                ProfileDialog.DialogModel(
                    integration.core,
                    addNewItem,
                    profileItems,
                )
            } else {
                Toast.makeText(activity, R.string.toast_no_profiles, Toast.LENGTH_SHORT).show()
                integration.refresh()
            }
        } else {
            // Open the profile named by the intent, creating it first if it does not exist yet
            val (profile, config) = withContext(Dispatchers.Default) {
                var shortcut = integration.findShortcut(state.uuid)
                // Only a missing shortcut is created and assigned apps resolved from
                // state.components; an existing one keeps its apps.
                if (shortcut == null) {
                    shortcut = integration.parseOrCreateTask(state.uuid)
                    integration.assignApps(shortcut, integration.resolveComponents(state.components))
                }
                Pair(
                    shortcut,
                    integration.core.taskConfigs.load(shortcut.getFeedType(), false),
                )
            }
            integration.core.currentScreen.setScreen(ProfileEditAdapter(integration.core, profile, config))
        }
    }
}
