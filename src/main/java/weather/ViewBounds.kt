package weather

import android.graphics.Rect
import android.view.View
import app.launcher.screenBounds

/** The view's bounds in screen coordinates. */
fun View.getScreenBounds(): Rect = screenBounds
