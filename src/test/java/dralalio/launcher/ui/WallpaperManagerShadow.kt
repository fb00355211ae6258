package dralalio.launcher.ui

import android.app.WallpaperColors
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names classes of a later SDK that SDK 35 lacks, so it cannot load:
 * this one stands in for it in the tests, as a device with a plain, static wallpaper.
 */
@Implements(WallpaperManager::class)
class WallpaperManagerShadow {

    /**
     * No drawable: the wallpaper has no image to draw.
     */
    @Implementation
    fun getDrawable(): Drawable? = null

    @Implementation
    fun getWallpaperColors(which: Int): WallpaperColors? = null

    @Implementation
    fun addOnColorsChangedListener(listener: WallpaperManager.OnColorsChangedListener, handler: Handler) {}

    @Implementation
    fun getWallpaperInfo(): WallpaperInfo? = null

    /**
     * The same fixed id for every kind of wallpaper asked for, so it never reads as changed.
     */
    @Implementation
    fun getWallpaperId(which: Int): Int = 1

    @Implementation
    fun suggestDesiredDimensions(width: Int, height: Int) {}

    @Implementation
    fun setWallpaperOffsets(token: IBinder?, x: Float, y: Float) {}

    @Implementation
    fun sendWallpaperCommand(token: IBinder?, action: String, x: Int, y: Int, z: Int, extras: Bundle?) {}

    @Implementation
    fun isSetWallpaperAllowed(): Boolean = true

    companion object {
        /**
         * Built once, lazily, through the no-argument constructor; getInstance returns this one
         * object for any context.
         */
        private val instance: WallpaperManager by lazy { ReflectionHelpers.callConstructor(WallpaperManager::class.java) }

        @JvmStatic
        @Implementation
        fun getInstance(context: Context): WallpaperManager = instance
    }
}
