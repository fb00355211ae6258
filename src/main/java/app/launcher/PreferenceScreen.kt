/*
 * Builds a screen of preference items in two steps. PreferenceScreenBuilder collects items through
 * onPreferenceAdded, rejecting the reserved "root" key, empty keys on anything other than a nested
 * screen, and duplicate keys. build() opens the shared preferences named after the context's
 * package, drops the context, and hands itself to the private constructor. The constructor copies
 * the storage, item list and flags, then attaches each item with its list position. An adapter set
 * afterwards receives change notifications for those positions.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences

/**
 * The constructor is private, so instances come only from PreferenceScreenBuilder.build().
 */
class PreferenceScreen private constructor(builder: PreferenceScreenBuilder) : PreferenceItem(builder.key) {

    private var adapter: ItemClickEvent? = null

    private val sharedPreferences: SharedPreferences?
    private val preferences: List<PreferenceItem>
    private val attached: Boolean
    private val commitEnabled: Boolean

    init {
        sharedPreferences = builder.getPreferenceStorage()
        builder.preferencesByKey
        preferences = builder.preferences
        attached = builder.isAttached()
        commitEnabled = builder.isCommitEnabled()

        setup(builder)

        // Each item receives this screen and its list index, which is the same index that
        // preferenceAt and notifyItemChanged use.
        for (index in 0 until preferences.size) {
            preferences[index].attachTo(this, index)
        }
    }

    /**
     * Nothing happens when no adapter has been set yet. By default count is 1, so
     * notifyItemChanged(3) refreshes only position 3.
     */
    fun notifyItemChanged(index: Int, count: Int = 1) {
        // Relay the change notification to the adapter, if one is set
        adapter?.notifyItemRangeChanged(index, count)
    }

    fun setAdapter(adapter: ItemClickEvent) {
        this.adapter = adapter
    }

    fun isAttached(): Boolean {
        return attached
    }

    fun getPreferenceCount(): Int {
        return preferences.size
    }

    fun isCommitEnabled(): Boolean {
        return commitEnabled
    }

    override fun equals(other: Any?): Boolean {
        // Equal only for exactly the same class with an equal key and an equal item list. hashCode
        // uses the same two fields, so the two stay consistent.
        return other != null && (this === other || PreferenceScreen::class.java == other.javaClass && key == (other as PreferenceScreen).key && preferences == other.preferences)
    }

    override fun hashCode(): Int {
        return 31 * key.hashCode() + preferences.hashCode()
    }

    fun preferenceAt(index: Int): PreferenceItem? {
        // An index outside 0 until getPreferenceCount() throws IndexOutOfBoundsException instead
        // of returning null.
        return preferences[index]
    }

    fun getPreferenceStorage(): SharedPreferences? {
        return sharedPreferences
    }

    class PreferenceScreenBuilder : ScreenHeader, OnPreferenceAddedListener {

        private var context: Context?
        private val sharedPreferencesName: String
        private var sharedPreferences: SharedPreferences? = null

        private var attached: Boolean
        private var commitEnabled: Boolean = true
        val preferences = ArrayList<PreferenceItem>()
        val preferencesByKey = HashMap<String, PreferenceItem>()

        /**
         * A top-level builder uses the key "root", which onPreferenceAdded forbids for child
         * items.
         */
        constructor(context: Context?) : this(context, "root")

        /**
         * A nested screen's builder reuses the parent's context, so it opens the same preferences
         * file.
         */
        constructor(builder: PreferenceScreenBuilder, key: String) : this(builder.context, key)

        private constructor(context: Context?, key: String) : super(key) {
            this.context = context
            this.attached = false
            // With a null context the name becomes "package_preferences". For a package
            // "app.launcher" it is "app.launcher_preferences".
            val packageName = context?.packageName ?: "package"
            sharedPreferencesName = packageName + "_preferences"
        }

        fun isAttached(): Boolean {
            return attached
        }

        fun setAttached(attached: Boolean) {
            this.attached = attached
        }

        fun isCommitEnabled(): Boolean {
            return commitEnabled
        }

        fun setCommitEnabled(commitEnabled: Boolean) {
            this.commitEnabled = commitEnabled
        }

        fun getPreferenceStorage(): SharedPreferences? {
            return sharedPreferences
        }

        fun build(): PreferenceScreen {
            // Mode 0 is private access. A null context leaves the storage null. Because the
            // context is cleared on the next line, a second build() also yields null storage.
            sharedPreferences = context?.getSharedPreferences(sharedPreferencesName, 0)
            context = null
            return PreferenceScreen(this)
        }

        override fun onPreferenceAdded(preference: PreferenceItem) {
            // The root key is reserved for the top-level screen
            if (preference.key == "root") {
                val message = lazy { "Preference key \"root\" is reserved!" }
                throw UnsupportedOperationException(message.value)
            }
            // Check if we have to add it to a map
            if (preference.key.isEmpty() and (preference !is PreferenceScreen)) {
                throw UnsupportedOperationException("Preference key may not be empty!")
            } else if (preference.key.isNotEmpty() && preferencesByKey.put(preference.key, preference) != null) {
                throw UnsupportedOperationException("A preference with this key is already in the screen!")
            }
            preferences.add(preference)
        }
    }

    interface OnPreferenceAddedListener {
        fun onPreferenceAdded(preference: PreferenceItem)
    }
}
