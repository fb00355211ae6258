package app.launcher

import android.graphics.Bitmap

/**
 * Draws [bitmap] shrunk to [scale] of the bounds and centred.
 */
class ScaledBitmapDrawable(val bitmap: Bitmap, scale: Float) :
    ScaledDrawable(null, BitmapIconDrawable(bitmap), 0, 0, scale)
