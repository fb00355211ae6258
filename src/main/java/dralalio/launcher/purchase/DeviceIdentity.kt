package dralalio.launcher.purchase

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

/**
 * The identity of this installation that the purchase server binds a sign-in token (JWT) to.
 */
object DeviceIdentity {
    private const val DEVICE_ID_KEY = "dralalio.launcher.key.DEVICE_ID"

    class Info(val deviceId: String, val model: String)

    /** Reads the stored device id, making and storing a new one on first use. */
    @SuppressLint("HardwareIds")
    fun create(context: Context, preferences: SharedPreferences): Info {
        /**
         * A stored id always wins, so the id stays the same once made.
         */
        var deviceId = preferences.getString(DEVICE_ID_KEY, null)
        if (deviceId == null) {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // A null or empty ANDROID_ID is replaced by a random UUID.
            deviceId = if (androidId.isNullOrEmpty()) UUID.randomUUID().toString() else androidId
            // apply() writes asynchronously. The returned id does not wait for the write.
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply()
        }
        /**
         * An empty model string when Build.MODEL is null.
         */
        return Info(deviceId, android.os.Build.MODEL ?: "")
    }
}
