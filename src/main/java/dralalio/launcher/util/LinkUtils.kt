package dralalio.launcher.util

import android.content.Context
import android.view.View
import androidx.annotation.StringRes

/** Opens the link a string resource holds, revealed from the view that was tapped. */
object LinkUtils {
    /**
     * Only forwards to LinkOpener.openUrlFromResource with the same arguments.
     */
    fun openLink(context: Context, @StringRes urlRes: Int, source: View?) =
        LinkOpener.openUrlFromResource(context, urlRes, source)
}
