package app

import app.launcher.LabelFormatter
import app.launcher.MathUtils

/**
 * Delegates to MathUtils.clamp, with this value first and then [min] and [max].
 */
fun Int.clamp(min: Int, max: Int): Int = MathUtils.clamp(this, min, max)

// A label as it is sorted and sectioned in lists (LabelFormatter.normalize, spaces kept).
fun LabelFormatter.format(label: CharSequence): String = normalize(label.toString(), true)
