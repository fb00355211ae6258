/*
 * Answers from the theme's isLightTheme attribute when the theme resolves it, otherwise from the
 * configuration's night mode.
 */
package weather

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue

/** Tells whether a context shows a light theme. */
object ThemeManager {

    fun isLightTheme(context: Context): Boolean {
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.isLightTheme, value, true)) {
            return value.data != 0
        }
        // Both undefined and "no" night mode count as light.
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode != Configuration.UI_MODE_NIGHT_YES
    }
}
