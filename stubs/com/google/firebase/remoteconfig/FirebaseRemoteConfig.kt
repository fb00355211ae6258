// Stands in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served here.
// It holds in-app defaults and fetched values; there is no server: a fetch completes without new values.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()
    private val fetched = HashMap<String, String>()
    private val active = HashMap<String, String>()

    /** The active fetched value of [key], else its default, else the static value. */
    fun getValue(key: String): FirebaseRemoteConfigValue = synchronized(this) {
        active[key]?.let { return Value(it, VALUE_SOURCE_REMOTE) }
        defaults[key]?.let { return Value(it, VALUE_SOURCE_DEFAULT) }
        Value("", VALUE_SOURCE_STATIC)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        synchronized(this) {
            this.defaults.clear()
            for ((key, value) in defaults) {
                this.defaults[key] = value.toString()
            }
        }
        return Tasks.forResult(null)
    }

    /**
     * Fetches the values and activates them. No server is reached: the fetched set stays as it was.
     * The task's result is true when the activation changed the active values.
     */
    fun fetchAndActivate(): Task<Boolean> {
        // The fetched set is never filled here, so this is always false; Firebase fetches from its
        // backend and reports newly activated values.
        val changed = synchronized(this) {
            val changed = active != fetched
            active.clear()
            active.putAll(fetched)
            changed
        }
        return Tasks.forResult(changed)
    }

    private class Value(private val value: String, override val source: Int) : FirebaseRemoteConfigValue {

        override fun asString(): String = value

        override fun asBoolean(): Boolean {
            if (source == VALUE_SOURCE_STATIC) return false
            val lower = value.lowercase()
            return when (lower) {
                "1", "true", "t", "yes", "y", "on" -> true
                "0", "false", "f", "no", "n", "off", "" -> false
                else -> throw IllegalArgumentException("[Value: $value] cannot be converted to a boolean.")
            }
        }

        override fun asLong(): Long {
            if (source == VALUE_SOURCE_STATIC) return 0L
            return value.trim().toLongOrNull()
                ?: throw IllegalArgumentException("[Value: $value] cannot be converted to a long.")
        }
    }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
