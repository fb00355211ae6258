package dralalio.launcher.savesystem

import android.content.Context
import app.launcher.logError
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

class RemoteConfig(context: Context) {
    init {
        // Init blocks and property initializers run in declaration order, so FirebaseApp is
        // initialized before getInstance below is evaluated.
        com.google.firebase.FirebaseApp.initializeApp(context)
    }

    private val remoteConfig = FirebaseRemoteConfig.getInstance()
    internal val listeners: MutableCollection<OnConfigUpdatedListener> = ArrayList()

    private fun getRemoteValue(key: String): FirebaseRemoteConfigValue? {
        val value = remoteConfig.getValue(key)
        // Only values that came from the server are used
        return if (value.source == 2) value else null
    }

    fun getString(key: String): String? = getRemoteValue(key)?.asString()

    fun getBoolean(key: String): Boolean? = getRemoteValue(key)?.asBoolean()

    fun getLong(key: String): Long? = getRemoteValue(key)?.asLong()

    fun fetch() {
        // A failed fetch is ignored and the previous values stay in use. Listeners fire only when
        // fetchAndActivate reports that new values were activated.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            if (task.result == true) {
                for (listener in listeners) {
                    listener.onConfigUpdated()
                }
            }
        }
    }

    /**
     * Parses a comma-separated list of values, taken from the remote value or else from [default].
     * An empty string gives an empty list; if neither is set, it returns null.
     */
    fun getStringList(key: String, default: String? = null): List<String>? =
        getString(key)?.let { if (it.isEmpty()) emptyList() else it.split(",") }
            ?: default?.let { if (it.isEmpty()) emptyList() else it.split(",") }

    /**
     * Parses a comma-separated list of integer values. An empty list gives an empty list;
     * if the list is missing or any value is not a number, it returns null.
     */
    fun getIntList(key: String, default: String? = null): List<Int>? {
        // A remote empty string gives an empty list, and [default] is used only when the remote
        // value is absent.
        val values = getStringList(key, default) ?: return null
        if (values.isEmpty()) return emptyList()
        return try {
            // Items are not trimmed. "1,2,3" gives [1, 2, 3], while "1, 2" or "1,x" makes the
            // whole result null.
            values.map { it.toInt() }
        } catch (e: NumberFormatException) {
            logError(e); null
        }
    }

    fun addListener(listener: OnConfigUpdatedListener) {
        listeners.add(listener)
    }
}
