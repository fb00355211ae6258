package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import dralalio.launcher.R

/**
 * The colors the home screen takes from the wallpaper: the background of the search field
 * and other surfaces, and the text and hint colors readable on it.
 */
data class ArtworkListener(
    @ColorInt val backgroundColor: Int,
    @ColorInt val textColor: Int,
    @ColorInt val hintColor: Int
) {

    /** The background and foreground of placeholder artwork drawn in these colors. */
    @get:ColorInt val primaryColor: Int get() = backgroundColor

    @get:ColorInt val secondaryColor: Int get() = textColor

    /** The colors the home activity paints the scrollbar with. */
    @ColorInt fun foregroundColor(): Int = textColor

    @ColorInt fun backgroundColor(): Int = backgroundColor

    /** The colors icons drawn over this theme take. */
    @get:ColorInt val background: Int get() = backgroundColor

    @get:ColorInt val foreground: Int get() = textColor

    /** Stores these colors, to be read back by [fromPrefs]. */
    fun saveTo(editor: SharedPreferences.Editor) {
        editor.putInt(KEY_BACKGROUND_COLOR, backgroundColor)
        editor.putInt(KEY_TEXT_COLOR, textColor)
        editor.putInt(KEY_HINT_COLOR, hintColor)
    }

    companion object {
        private const val KEY_BACKGROUND_COLOR = "dralalio.launcher.key.THEME_BACKGROUND_COLOR"
        private const val KEY_TEXT_COLOR = "dralalio.launcher.key.THEME_TEXT_COLOR"
        private const val KEY_HINT_COLOR = "dralalio.launcher.key.THEME_HINT_COLOR"

        /** Alpha of the surfaces drawn over the wallpaper. */
        private const val BACKGROUND_ALPHA = 0x33
        /** Alpha of hint text relative to the text color. */
        private const val HINT_ALPHA = 0x99

        /**
         * The colors for a wallpaper whose main color is [color], or null when the color is
         * fully transparent and so says nothing about the wallpaper.
         */
        @JvmStatic
        fun create(context: Context, @ColorInt color: Int): ArtworkListener? {
            // A fully transparent color gives null, not colors.
            if (Color.alpha(color) == 0) return null
            // Luminance is measured on the opaque color, so a translucent input is judged by its
            // RGB alone.
            val opaque = ColorUtils.setAlphaComponent(color, 0xff)
            val light = ContextColors.getColor(context, R.color.on_background_light)
            val dark = ContextColors.getColor(context, R.color.on_background_dark)
            // Above 0.5 the wallpaper counts as light and gets dark text. White (1.0) gets dark
            // text; black (0.0) and exactly 0.5 get light text.
            val textColor = if (ColorUtils.calculateLuminance(opaque) > 0.5) dark else light
            // Hint alpha scales the text alpha: opaque text gets 0xff*0x99/0xff = 0x99, and text
            // with alpha 0x80 gets 0x80*0x99/0xff = 0x4C.
            return ArtworkListener(
                ColorUtils.setAlphaComponent(opaque, BACKGROUND_ALPHA),
                textColor,
                ColorUtils.setAlphaComponent(textColor, Color.alpha(textColor) * HINT_ALPHA / 0xff)
            )
        }

        /** The colors saved by [saveTo], or the default light-on-dark colors. */
        @JvmStatic
        fun fromPrefs(context: Context, prefs: SharedPreferences): ArtworkListener {
            // Each color falls back to its default on its own, so a partial save mixes saved and
            // default colors.
            val defaults = defaults(context)
            return ArtworkListener(
                prefs.getInt(KEY_BACKGROUND_COLOR, defaults.backgroundColor),
                prefs.getInt(KEY_TEXT_COLOR, defaults.textColor),
                prefs.getInt(KEY_HINT_COLOR, defaults.hintColor)
            )
        }

        /**
         * The hint alpha is set to 0x99 directly, which equals what create gives only when the
         * text color is opaque.
         */
        private fun defaults(context: Context): ArtworkListener {
            val textColor = ContextColors.getColor(context, R.color.on_background_light)
            return ArtworkListener(
                ColorUtils.setAlphaComponent(Color.BLACK, BACKGROUND_ALPHA),
                textColor,
                ColorUtils.setAlphaComponent(textColor, HINT_ALPHA)
            )
        }
    }
}
