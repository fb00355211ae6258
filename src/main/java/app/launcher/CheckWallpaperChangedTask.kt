/*
 * Decides whether the wallpaper needs re-examining and, if so, derives theme information from it
 * off the main path and hands the result to a callback. The constructor compares the stored
 * wallpaper ID with the system's current one and starts a coroutine on the core component, which
 * runs buildThemeInfo on the default dispatcher. buildThemeInfo prefers the system-reported
 * wallpaper colors and falls back to a palette taken from the wallpaper drawable. The callback
 * receives a ThemeInfo only when a usable color and palette were found.
 */
package app.launcher

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Checks if the wallpaper is changed, and extracts the theme colors from the wallpaper
// in the background.
class CheckWallpaperChangedTask(
    core: CoreComponent,
    private val wallpaperManager: WallpaperManager,
    force: Boolean,
    private val callback: (ThemeInfo) -> Unit) {

    /**
     * Result passed to the callback; colorValue holds the wallpaper ID, and the two flags hold the
     * dark-text and light-text hint bits.
     */
    class ThemeInfo(
        val colorValue: Int,
        val palette: ArtworkListener,
        val isDark: Boolean,
        val isLight: Boolean
    ) {
        val wallpaperId: Int get() = colorValue
        val theme: ArtworkListener get() = palette

        /** The wallpaper supports dark text over it */
        val isDarkText: Boolean get() = isDark

        /** The wallpaper supports a dark theme */
        val isDarkBackground: Boolean get() = isLight
    }

    private val context = core.context

    /**
     * Defaults to -1 when nothing is stored, so on a first run it differs from any real Nougat+
     * ID.
     */
    private val savedWallpaperId = core.preferences.getInt(KEY_WALLPAPER_ID, -1)
    /**
     * -1 is the marker for "no ID available" on older SDKs.
     */
    private val currentWallpaperId =
        if (SdkVersionFlags.isAtLeastNougat) wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else -1

    init {
        // Example: saved 4 and current 7 run the check, while saved 7 and current 7 skip it unless
        // force is set; a -1 current ID always runs.
        if (force
            || (currentWallpaperId != savedWallpaperId)
            || (currentWallpaperId == -1)) {
            /* The wallpaper may have changed. Without a wallpaper ID (below Nougat)
             * the check runs anyway.
             */
            core.launch {
                // The color work runs on the default dispatcher, and the callback runs back in the
                // core's coroutine context only when the result is non-null.
                val output = withContext(Dispatchers.Default) {
                    buildThemeInfo()
                }
                if (output != null) {
                    callback(output)
                }
            }
        }
    }

    /**
     * Returns null when no drawable can be obtained, which makes buildThemeInfo return null.
     */
    private fun loadWallpaperDrawable(): Drawable? {
        val info = wallpaperManager.wallpaperInfo
        return if (info != null) {
            // For Muzei, load its artwork bitmap directly instead of the thumbnail.
            if (info.packageName == MUZEI_PACKAGE_NAME) {
                // Any Throwable or a null bitmap from the loader ends with null instead of
                // propagating.
                val bitmap = try {
                    MuzeiBitmapLoader.load(context) ?: return null
                } catch (e: Throwable) {
                    return null
                }
                BitmapDrawable(null, bitmap)
            } else {
                info.loadThumbnail(context.packageManager)
            }
        } else {
            // A static wallpaper is read through the manager, and exceptions are swallowed into
            // null.
            try {
                wallpaperManager.drawable
            } catch (e: Exception) {
                // Ignored; no drawable is returned.
                null
            }
        }
    }

    fun buildThemeInfo(): ThemeInfo? {
        var primaryColor: Int? = null
        var colorHints = 0

        // System colors are only queried on Oreo MR1 and later; earlier versions go straight to
        // the drawable fallback.
        if (SdkVersionFlags.isAtLeastOreoMr1) {
            val colors = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
            if (colors != null) {
                primaryColor = colors.primaryColor.toArgb()
                try {
                    // If reflection fails, colorHints stays 0, so both text flags end up false.
                    val method = WallpaperColors::class.java.getDeclaredMethod("getColorHints")
                    colorHints = method.invoke(colors) as Int
                } catch (e: Exception) {
                    // Hidden API, accessed via reflection.
                    logError(e, "getColorHints not available")
                }
            }
        }

        if (primaryColor == null) {
            // Fall back to extracting the colors from the wallpaper drawable.
            val drawable = loadWallpaperDrawable() ?: return null

            // Recycled or invalid bitmaps give a null palette, which aborts with null.
            val palette = if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (!bitmap.isRecycled) {
                    try {
                        WallpaperPalette.fromBitmap(bitmap)
                    } catch (e: Exception) {
                        // Ignore failures on an invalid bitmap.
                        null
                    }
                } else {
                    null
                }
            } else {
                WallpaperPalette.fromDrawable(drawable)
            }

            if (palette != null) {
                primaryColor = palette.primaryColor
                colorHints = palette.colorHints
            } else {
                return null
            }
        }

        // A zero color is treated like a missing one, so the result is null.
        if (primaryColor == 0) {
            primaryColor = null
        }

        if (primaryColor != null) {
            // Example: 0x80112233 has alpha 0x80, so it is made opaque before the palette is
            // built.
            val color = if (Color.alpha(primaryColor) != 0xff) {
                ColorUtil.setAlpha(primaryColor, 0xff)
            } else {
                primaryColor
            }

            // Returns null when no palette can be created for this color.
            val palette = ArtworkListener.create(context, color) ?: return null

            // Bit 1 sets the dark-text flag and bit 2 the light-text flag, so hints of 3 set both.
            val hasDarkText = (colorHints and 1) == 1
            val hasLightText = (colorHints and 2) == 2

            return ThemeInfo(currentWallpaperId, palette, hasDarkText, hasLightText)
        }
        return null
    }

    companion object {
        /**
         * Preference key read for the wallpaper ID saved from an earlier check.
         */
        private const val KEY_WALLPAPER_ID = "dralalio.launcher.key.WALLPAPER_ID"
        private const val MUZEI_PACKAGE_NAME = "net.nurik.roman.muzei"
    }
}
