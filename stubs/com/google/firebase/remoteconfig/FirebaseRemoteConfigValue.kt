// Stands in for Firebase Remote Config's FirebaseRemoteConfigValue (com.google.firebase:firebase-config),
// which is not served here: a value with the source it came from (static 0, default 1, remote 2).
package com.google.firebase.remoteconfig

interface FirebaseRemoteConfigValue {

    val source: Int

    fun asString(): String

    fun asBoolean(): Boolean

    fun asLong(): Long
}
