package app.launcher

import android.graphics.drawable.ColorDrawable
import androidx.core.graphics.ColorUtils

// A colour drawable of [color] at [alpha] (0..1) opacity.
class AlphaColorDrawable(color: Int, alpha: Float) :
    ColorDrawable(ColorUtils.setAlphaComponent(color, (alpha * 255).toInt().coerceIn(0, 255)))
