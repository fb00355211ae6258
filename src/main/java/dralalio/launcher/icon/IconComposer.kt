/*
 * Builds launcher icons from up to three icon-pack layers, each resolved by drawable name in the
 * pack's package: a background (iconPrefix), an overlay (defaultIconPath) and a mask bitmap
 * (iconExtension). The constructor loads these layers once and derives a shrunken, centered box
 * from provider.scale. compose then draws the background, the app drawable inside that box with
 * the mask cut out of it, and the overlay on top, and returns the result as a BitmapIconDrawable.
 * If the pack defines none of the layers, compose returns null.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import app.launcher.BitmapIconDrawable

/**
 * size is the square edge in pixels for every layer and for the output bitmap.
 */
class IconComposer(private val provider: IconPack, size: Int) {
    private val resources = provider.resources

    private val width: Int
    private val height: Int
    private val density: Float
    private var scaledWidth: Float
    private var scaledHeight: Float
    private var offsetX: Float
    private var offsetY: Float

    private val baseDrawable: Drawable?
    private val bottomDrawable: Drawable?
    private val cutoutBitmap: Bitmap?

    private val hasNoLayers: Boolean

    init {
        width = size
        height = size
        density = provider.scale
        scaledWidth = size * density
        scaledHeight = size * density
        // Centers the scaled box: size 192 with scale 0.8 gives 153.6, so the offset is (192 -
        // 153.6) / 2 = 19.2 and the bounds come to 19..172 after toInt.
        offsetX = (size - scaledWidth) / 2
        offsetY = (size - scaledHeight) / 2

        baseDrawable = provider.iconPrefix?.let {
            loadDrawable(it)?.let { drawable ->
                drawable.setBounds(0, 0, size, size)
                drawable
            }
        }
        bottomDrawable = provider.defaultIconPath?.let {
            loadDrawable(it)?.let { drawable ->
                drawable.setBounds(0, 0, size, size)
                drawable
            }
        }
        cutoutBitmap = provider.iconExtension?.let {
            // Decoded at its own resolution; drawMasked scales it to the icon size on every call.
            BitmapFactory.decodeResource(resources, getDrawableResId(it))
        }

        hasNoLayers = baseDrawable == null && cutoutBitmap == null && bottomDrawable == null
    }

    /**
     * Renders the drawable into a fresh transparent bitmap. DST_OUT then keeps the destination
     * times (1 - mask alpha), so fully opaque parts of the mask erase the icon and translucent
     * parts fade it.
     */
    private fun drawMasked(context: Context, drawable: Drawable, width: Int, height: Int): Drawable {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val artCanvas = Canvas().apply { setBitmap(bitmap) }

        drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetX).toInt())
        drawable.draw(artCanvas)

        if (cutoutBitmap != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            }
            // Scaled without filtering, so mask edges are not smoothed.
            artCanvas.drawBitmap(Bitmap.createScaledBitmap(cutoutBitmap, width, height, false), 0f, 0f, paint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * A missing resource yields null, so that layer is simply absent.
     */
    private fun loadDrawable(name: String): Drawable? {
        return try {
            ResourcesCompat.getDrawable(resources, getDrawableResId(name), null)
        } catch (ignored: Resources.NotFoundException) {
            null
        }
    }

    private fun getDrawableResId(name: String): Int {
        // Returns 0 when the name is not found in the pack's package.
        return resources.getIdentifier(name, "drawable", provider.packageName)
    }

    fun compose(context: Context, drawable: Drawable): Drawable? {
        if (hasNoLayers) {
            return null
        }

        // Returns null when memory runs out, so no icon is built.
        val bitmap = try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return null
        }

        val canvas = Canvas(bitmap)

        // The background was bounded to the full square in init, so it needs no setBounds here.
        baseDrawable?.draw(canvas)

        drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetX).toInt())
        drawMasked(context, drawable, width, height).apply {
            setBounds(0, 0, width, height)
            // The masked result covers the whole canvas from 0,0.
            draw(canvas)
        }

        // Drawn last, so it sits over the masked app icon.
        bottomDrawable?.draw(canvas)

        return BitmapIconDrawable(bitmap)
    }
}
