// Stands in for ModernAndroidPreferences' PreferenceScreen and its Builder (de.Maxr1998.modernpreferences),
// which are not served here: a list of preferences sharing one SharedPreferences file (the app's default one),
// shown by a PreferencesAdapter; built with `+preference` inside a Builder, and itself a preference that opens
// as a sub-screen when it was added to a parent builder.
package de.Maxr1998.modernpreferences

import android.content.Context
import android.content.SharedPreferences

class PreferenceScreen private constructor(builder: Builder) : Preference(builder.key) {

    internal val sharedPreferences: SharedPreferences? = builder.sharedPreferences
    private val preferences: List<Preference> = builder.preferences.toList()
    val collapseIcon: Boolean = builder.collapseIcon
    val showBackButton: Boolean = builder.showBackButton
    internal var adapter: PreferencesAdapter? = null

    init {
        titleRes = builder.titleRes
        title = builder.title
        summaryRes = builder.summaryRes
        summary = builder.summary
        iconRes = builder.iconRes
        preferences.forEachIndexed { index, preference -> preference.attachTo(this, index) }
    }

    val size: Int
        get() = preferences.size

    operator fun get(index: Int): Preference = preferences[index]

    internal fun requestRebind(position: Int) {
        val adapter = adapter ?: return
        if (adapter.currentScreen === this && position in preferences.indices) adapter.notifyItemChanged(position)
    }

    override fun onSelected(holder: PreferencesAdapter.ViewHolder) {
        val adapter = parent?.adapter ?: return
        if (adapter.listener?.onItemClick(this) != false) adapter.openScreen(this)
    }

    class Builder private constructor(private val context: Context, key: String) : Preference(key) {

        constructor(context: Context) : this(context, "root")

        constructor(parent: Builder, key: String) : this(parent.context, key)

        internal val preferences = ArrayList<Preference>()
        internal var sharedPreferences: SharedPreferences? = null

        /** Hides the empty icon space of the rows without icon. */
        var collapseIcon: Boolean = false

        fun addPreference(preference: Preference) {
            require(preference.key.isNotEmpty()) { "Preference key may not be empty!" }
            require(preferences.none { it.key == preference.key }) { "A preference with the key ${preference.key} is already in the screen!" }
            preferences.add(preference)
        }

        operator fun Preference.unaryPlus() {
            addPreference(this)
        }

        private var commitEnabled = true

        /** Whether the screen's toolbar offers a way back to its parent screen. */
        var showBackButton: Boolean = false
            private set

        fun setShowBackButton(show: Boolean) {
            showBackButton = show
        }

        /** false: the screen's own preferences are not saved (a screen of links and sub-screens). */
        fun setCommitEnabled(enabled: Boolean) {
            commitEnabled = enabled
        }

        fun build(): PreferenceScreen {
            sharedPreferences = if (!commitEnabled) null
                else context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            return PreferenceScreen(this)
        }
    }
}
