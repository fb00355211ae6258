/*
 * Builds the two fixed icon sections: favorites with an empty label, and settings with a second
 * drawable. Each load uses !!, so a missing drawable throws during construction.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import app.launcher.ContextColors
import dralalio.launcher.R

class ScrollbarSections(context: Context) {

    val favorites = IconItem(ContextColors.getDrawable(context, R.drawable.ic_round_star_border_24dp)!!, "", ItemKind.FAVORITES)
    val settings = IconItem(ContextColors.getDrawable(context, R.drawable.ic_circle_small_24dp)!!, context.getString(R.string.app_name_untranslated), ItemKind.SETTINGS, ContextColors.getDrawable(context, R.drawable.ic_settings_24dp)!!) as ListItem
}
