package app.launcher

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import dralalio.launcher.core.CoreComponent

/**
 * The [ThemingManager] of Android 8.1 and later: the system reports wallpaper color changes, so the
 * wallpaper is checked again each time.
 */
@RequiresApi(27)
class ThemingManagerLegacy(launcher: CoreComponent) : ThemingManager(launcher), WallpaperManager.OnColorsChangedListener {

    init {
        // Color-change callbacks are delivered on the main thread.
        wallpaperManager.addOnColorsChangedListener(this, Handler(Looper.getMainLooper()))
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        // [which] is a bit set. A change that touches only the lock-screen wallpaper is ignored.
        if (which and WallpaperManager.FLAG_SYSTEM != 0) {
            checkWallpaperUpdate(true)
        }
    }
}
