/*
 * Draws a bitmap over a blurred shadow built from its alpha channel. Both the blur radius and the
 * downward shift of the second shadow pass scale from the constructor's radius. Both methods lock
 * the instance because they mutate the shared Paint objects on every draw.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint

class ShadowRenderer(private val radius: Int) {

    private val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * For example, radius 96 gives a blur of 1 pixel.
     */
    private val blurFilter = BlurMaskFilter(radius * (1f / 96), BlurMaskFilter.Blur.NORMAL)

    fun drawShadow(bitmap: Bitmap, canvas: Canvas) {
        synchronized(this) {
            // The in-place pass uses alpha 30 and the shifted pass uses alpha 61.
            drawBlurredShadow(bitmap, blurFilter, 30, 61, canvas)
        }
    }

    // Draws the blurred alpha mask twice (in place, then shifted down), then the bitmap on top.
    fun drawBlurredShadow(bitmap: Bitmap, blurFilter: BlurMaskFilter, alphaNear: Int, alphaFar: Int, canvas: Canvas) {
        synchronized(this) {
            val offsetXY = IntArray(2)
            with(blurPaint) {
                maskFilter = blurFilter
                // The blur spreads the mask past the bitmap's bounds, so extractAlpha writes into
                // offsetXY where the mask must be drawn.
                val blurBitmap = bitmap.extractAlpha(this, offsetXY)
                with(bitmapPaint) {
                    alpha = alphaNear
                    canvas.drawBitmap(blurBitmap, offsetXY[0].toFloat(), offsetXY[1].toFloat(), this)
                    alpha = alphaFar
                    // For example, radius 96 shifts this pass down by 2 pixels.
                    canvas.drawBitmap(blurBitmap, offsetXY[0].toFloat(), offsetXY[1] + radius * (1f / 48), this)
                    // Restoring full alpha draws the original bitmap opaque over both shadow
                    // passes.
                    alpha = 0xFF
                    canvas.drawBitmap(bitmap, 0f, 0f, this)
                }
            }
        }
    }

    companion object
}
