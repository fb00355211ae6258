package dralalio.launcher.util

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/** Shared pieces of the app's HTTP requests. */
object HttpUtils {
    /** Content type of the JSON bodies sent to the app's servers. */
    val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()
}
