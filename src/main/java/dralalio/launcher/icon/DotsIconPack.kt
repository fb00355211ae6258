/*
 * Draws each requested icon as a dot. DotUtils.tint combines a fixed translucent white with a
 * per-item colour, and the result is wrapped in an IconDrawable. App and entry icons fall back to
 * grey_600 when their colour field is zero. Shortcut icons use priority, or flags when priority is
 * zero.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.shortcut.ShortcutInfo2
import common.AppEntry
import app.launcher.ColorExtractor
import app.launcher.ContextColors
import common.DotUtils
import common.HiddenItem
import app.launcher.IconDrawable
import app.launcher.MapUtils

class DotsIconPack(context: Context) : IconPack(context, context.resources, "~dots~", MapUtils.createDefaultMap(), null, null, null, 1.0f), IconProvider {
    /**
     * White with its alpha replaced by 0x54 is the base shared by every dot.
     */
    private val dotColor: Int = ColorExtractor.instance.withAlpha(0xFFFFFFFF.toInt(), 0x54)

    private fun createDotDrawable(color: Int): Drawable {
        val tinted = DotUtils.tint(dotColor, color)
        return IconDrawable(context, tinted)
    }

    override fun getIcon(info: LauncherActivityInfo, data: HiddenItem): Drawable =
            createDotDrawable(data.iconColor.let { if (it == 0) ContextColors.getColor(context, R.color.grey_600) else it })

    /**
     * For example, priority 7 tints with 7, while priority 0 with flags 5 tints with 5.
     */
    override fun getIconForShortcut(shortcutInfo: ShortcutInfo2): Drawable =
            createDotDrawable(shortcutInfo.priority.takeIf { it != 0 } ?: shortcutInfo.flags)

    /**
     * Uses the same zero-to-grey fallback as getIcon, but reads position as the colour.
     */
    fun getIconForInfo(info: AppEntry): Drawable =
            createDotDrawable(info.position.let { if (it == 0) ContextColors.getColor(context, R.color.grey_600) else it })

    companion object
}
