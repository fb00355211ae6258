package app.launcher

import android.content.Context
import androidx.annotation.DimenRes

/**
 * getDimensionPixelSize rounds, and any non-zero size gives at least one pixel.
 */
object DimensionUtils {
    /** The dimension [res] in whole pixels. */
    fun dimenPx(context: Context, @DimenRes res: Int): Int = context.resources.getDimensionPixelSize(res)
}
