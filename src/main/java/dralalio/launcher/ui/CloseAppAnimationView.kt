/*
 * Draws a translucent dark rounded rectangle over the bounds of the request and shrinks it about
 * its center until it vanishes, then removes itself from its parent. showFor adds the view
 * full-size to the home container and only then starts a 300 ms animation. On each frame the
 * animation stores its animated fraction in progress and redraws; its end listener calls dismiss
 * without fading.
 */
package dralalio.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

/**
 * A rounded rectangle over the home screen that shrinks from the closed app's window into nothing, then removes
 * itself.
 */
class CloseAppAnimationView(context: Context, private val request: AppCloseRequest) : View(context) {

    /**
     * Alpha 96 of 255 makes the black fill translucent.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(96, 0, 0, 0) }
    /**
     * Reused on every draw, so onDraw allocates no rectangle.
     */
    private val rect = RectF()
    /**
     * Runs from 0 at the start to 1 at the end; the drawn size is (1 - progress) times the bounds.
     */
    private var progress = 0f

    override fun onDraw(canvas: Canvas) {
        val b = request.bounds
        val scale = 1f - progress
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        // Example: bounds 200 px wide at progress 0.25 give scale 0.75, so the rectangle is 150 px
        // wide with the same center.
        rect.set(cx - b.width() / 2f * scale, cy - b.height() / 2f * scale, cx + b.width() / 2f * scale, cy + b.height() / 2f * scale)
        val radius = 24f * resources.displayMetrics.density
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    private fun start() {
        // The fast-out-slow-in curve makes the shrink start quickly and ease out.
        animate().setDuration(300L)
            .setInterpolator(FastOutSlowInInterpolator())
            .setUpdateListener {
                progress = it.animatedFraction
                invalidate()
            }
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Removes the view at once with no fade, because the rectangle has already
                    // shrunk to nothing.
                    dismiss(false)
                }
            })
            .start()
    }

    /** Removes the view, after fading out when [animate]. */
    fun dismiss(animate: Boolean) {
        // A view that is not attached has nothing to be removed from.
        val parent = parent as? ViewGroup ?: return
        if (animate) {
            animate().alpha(0f).setDuration(150L).withEndAction { parent.removeView(this) }.start()
        } else {
            // Stops any running shrink or fade before removing the view.
            animate().cancel()
            parent.removeView(this)
        }
    }

    companion object {
        fun showFor(activity: HomeActivity, request: AppCloseRequest) {
            val view = CloseAppAnimationView(activity, request)
            activity.getContainer().addView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            // Started only after addView, so the view has a parent for dismiss to remove it from
            // at the end.
            view.start()
        }
    }
}
