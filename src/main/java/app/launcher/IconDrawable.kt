package app.launcher

import android.content.Context
import dralalio.launcher.R

class IconDrawable constructor(
    context: Context,
    borderColor: Int = ContextColors.getColor(context, R.color.grey_100)
) : OutlinedShapeDrawable(context, borderColor) {
    private val dimAlpha = 0.25f

    /**
     * The fill is drawn at a fixed alpha of 0.25, whatever the border colour.
     */
    override fun getFillAlpha(): Float {
        return dimAlpha
    }

    companion object {
        /** The path data of the icon shape in use. */
        val currentShapePath: java.util.concurrent.atomic.AtomicReference<String>
            get() = dralalio.launcher.icon.AdaptiveIconManager.getShapePathRef()

        /** The icon stored as PNG bytes, or null when there are none. */
        fun fromBytes(bytes: ByteArray?): android.graphics.drawable.Drawable? {
            // A null or empty array gives null without trying to decode.
            if (bytes == null || bytes.isEmpty()) return null
            // Bytes that BitmapFactory cannot decode also give null rather than an exception.
            val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            return android.graphics.drawable.BitmapDrawable(android.content.res.Resources.getSystem(), bitmap)
        }
    }
}
