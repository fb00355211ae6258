package app.launcher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** A translator of the remote config's community list, "name:language", shown as "name (language)". */
object TranslatorFormatter {
    fun format(entry: String): CharSequence {
        // limit 2 keeps any later ':' in the language part. For example "name : pt" gives "name
        // (pt)", while "name" or "name:" gives "name".
        val parts = entry.split(':', limit = 2).map { it.trim() }
        return if (parts.size == 2 && parts[1].isNotEmpty()) "${parts[0]} (${parts[1]})" else parts[0]
    }
}

/** A moderator of the remote config's community list: the name, without any extra part after ':'. */
object ModeratorFormatter {
    /**
     * With no ':', the whole trimmed entry is the name.
     */
    fun format(entry: String): CharSequence = entry.substringBefore(':').trim()
}

/** Opens the app's page in the Play Store app, or on the web when there is no store app. */
object StoreHelper {
    fun openStorePage(context: Context) {
        val packageName = context.packageName
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).addTaskFlags()
        try {
            // The store app is tried first; the web page only when no app takes market URIs.
            context.startActivity(market)
        } catch (e: ActivityNotFoundException) {
            val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                .addTaskFlags()
            try {
                context.startActivity(web)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
            }
        }
    }
}
