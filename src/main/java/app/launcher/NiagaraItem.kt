/*
 * List entry with a fixed label and an icon tinted with the current theme's background and
 * foreground colours; it is always visible but never enabled.
 */
package app.launcher

import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class NiagaraItem(
    launcher: AppComponent

): ListItem {

    override val label =
        launcher.context.getString(R.string.niagara_button)

    override val isVisible =
        true

    override val icon = launcher.context.let { context ->
        val artwork = launcher.lifecycleHelper.currentTheme
        TintedIcon(
            context,
            getDrawable(context, R.drawable.ic_niagara_outlined),
            artwork.background,
            artwork.foreground
        )
    }

    /**
     * Reading iconOverlay always throws, so callers must not ask this item for an overlay.
     */
    override val iconOverlay: Drawable
        get() = throw UnsupportedOperationException()

    override val isEnabled = false

}
