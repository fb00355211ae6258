/*
 * Lets the user pick favourite apps, starting from the current favourites, with one header entry
 * shown as the suggestion list. When a selection is applied, a non-empty one is committed at once,
 * while an empty one first opens a confirmation dialog whose negative button commits it anyway.
 * Committing closes search, replaces the shared favourites with selectedApps, then hands control
 * to the callback if one was given, or reloads the model otherwise.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent

class AddFavoritesCard(component: AppComponent, private val callback: FavoritesCallback?)
    : BaseSettingsPage(component, PageType.ADD_TO_FAVORITES, component.shareModel.favorites.items, true) {
    companion object

    // Properties

    @get:JvmName("suggestionList")
    private val suggestions: List<BlacklistEntry> = listOf(
            HeaderConfig(component, R.string.pref_select_favorites, R.string.eight_favorites_recommended_long))
    override fun getSuggestions(): List<BlacklistEntry> = suggestions

    // Helpers

    override fun getSelectionSummary(): ItemFlags {
        // For a count of 3, the plural text for 3 and the short recommendation are joined by the
        // concatenation_dot format.
        val count = selectedApps.size
        val quantity = context.resources.getQuantityString(R.plurals.select_apps, count, count)
        val long = context.getText(R.string.eight_favorites_recommended_short)
        val concat = context.getString(R.string.concatenation_dot, quantity, long)
        return ItemFlags(concat, false, 1)
    }

    private fun showEmptyDialog(component: CoreComponent) {
        component.dialogManager.show {
            setTitle(R.string.dialog_no_favorites_title)
            setMessage(R.string.add_to_favorites_explanation)
            setPositiveButton(R.string.dialog_no_favorites_positive)
            // The selection is committed only through this button's handler.
            setNegativeButton(R.string.dialog_no_favorites_negative) { _, _ ->
                dismissWithSelection()
            }
        }
    }

    // Lifecycle

    override fun ensureLoaded(): Boolean {
        // With a callback present, the base loading is skipped and false is returned.
        return if (callback != null) false else super.ensureLoaded()
    }

    // Event handlers

    override fun applySelection(selected: List<AppEntry>) {
        if (selected.isNotEmpty()) {
            this.dismissWithSelection()
        } else {
            showEmptyDialog(host)
        }
    }

    private fun dismissWithSelection() {
        closeSearch()
        // This reads selectedApps rather than the list passed to applySelection.
        host.shareModel.favorites.replaceItems(selectedApps)
        if (callback != null) {
            callback.onAdded()
        } else {
            host.modelManager.reload()
        }
    }
}
