/*
 * Groups view helpers for tinting drawables and backgrounds, sizing views, mapping points up a
 * view hierarchy and switching light system bars. The only shared state is the cached RTL flag,
 * which isRtl returns and which stays false until updateLayoutDirection is called. Several helpers
 * check SdkVersionFlags so that newer platform APIs are used only when the running version has
 * them.
 */
package dralalio.launcher.util

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

object ViewUtil {
  fun setImageTint(view: ImageView, color: Int) =
      ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color))

  /**
   * Treats pts as interleaved x,y pairs: even indices get offsetX and odd indices get offsetY, so
   * [1,2,3,4] offset by (10,20) becomes [11,22,13,24].
   */
  private fun offsetPoints(pts: FloatArray, offsetX: Float, offsetY: Float) {
    for (i in 0 until pts.size step 2) {
      pts[i] += offsetX
      pts[i + 1] += offsetY
    }
  }

  fun setBackgroundTint(color: Int, view: View) =
      ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))

  /** Draws the outline of [view]'s shape background [strokeWidth] pixels wide in [color]. */
  fun setBackgroundTint(view: View, strokeWidth: Int, colors: ColorStateList) {
    // mutate gives this view its own drawable state, so the stroke does not change other views
    // that share the same background.
    val background = view.background?.mutate()
    if (background is GradientDrawable) {
      background.setStroke(strokeWidth, colors)
    } else {
      ViewCompat.setBackgroundTintList(view, colors)
    }
  }

  fun tintDrawable(drawable: Drawable, color: Int): Drawable {
    val tinted = wrapDrawable(drawable)
    tinted.setTintList(null)
    tinted.setTint(color)
    return tinted
  }

  fun tintIfNotNull(drawable: Drawable?, color: Int) =
      drawable?.let { d -> tintDrawable(d, color) }

  private var isRtl: Boolean = false

  fun updateLayoutDirection(resources: Resources) {
    isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
  }

  fun isRtl(): Boolean = isRtl

  fun setViewHeight(view: View, height: Int) {
    val params = view.layoutParams
    params.height = height
    // Assigning the params back makes the view request a new layout; changing the height field
    // alone does not.
    view.layoutParams = params
  }

  fun setBackgroundStroke(view: View, strokeWidth: Int, strokeColor: Int) {
    // Requires a GradientDrawable background; any other background type throws ClassCastException
    // here.
    val gd = view.background as GradientDrawable
    gd.setStroke(strokeWidth, strokeColor)
  }

  fun applyBackgroundTint(color: Int, v: View) {
    // Older versions fall back to a multiply color filter applied to the background drawable
    // itself.
    if (SdkVersionFlags.isAtLeastLollipopMr1) {
      v.backgroundTintList = ColorStateList.valueOf(color)
    } else {
      v.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }
  }

  /**
   * Walks from child up to ancestor and rewrites pt in place into ancestor coordinates by removing
   * scroll, applying each view's matrix and adding its left and top. It returns the product of the
   * scaleX values; ancestor must lie above child in the hierarchy.
   */
  fun getAccumulatedScale(child: View, ancestor: View, pt: FloatArray,
      excludeRoot: Boolean, excludeTranslations: Boolean): Float {
    var scale = 1f
    var parent = child
    while (parent !== ancestor) {
      // The child's own scroll is skipped unless excludeRoot is true, while the scroll of every
      // view above it is always removed.
      if (parent !== child || excludeRoot) {
        offsetPoints(pt, -(parent.scrollX.toFloat()), -(parent.scrollY.toFloat()))
      }
      if (!excludeTranslations) {
        parent.matrix.mapPoints(pt)
      }
      offsetPoints(pt, parent.left.toFloat(), parent.top.toFloat())
      scale *= parent.scaleX
      parent = parent.parent as View
    }
    return scale
  }

  /** Dark status bar icons are those of a light status bar. */
  fun setDarkStatusIcons(darkIcons: Boolean, activity: Activity) = setLightStatusBar(darkIcons, activity)

  fun setLightStatusBar(lightBar: Boolean, activity: Activity) {
    if (!SdkVersionFlags.isAtLeastMarshmallow) return

    val decorView = activity.window.decorView
    var systemUiVisibility = decorView.systemUiVisibility

    // Sets or clears only the light status bar bit and keeps the other system UI flags.
    systemUiVisibility = if (lightBar) {
      systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
      systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    if (SdkVersionFlags.isAtLeastOreo) {
      systemUiVisibility = if (lightBar) {
        systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      } else {
        systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
      }
    }

    decorView.systemUiVisibility = systemUiVisibility
  }

  fun areAnimationsEnabled(context: Context): Boolean {
    // Before Oreo, power save mode is the signal used to treat animations as disabled.
    return if (SdkVersionFlags.isAtLeastOreo) {
      ValueAnimator.areAnimatorsEnabled()
    } else {
      !LauncherUtil.isPowerSaveMode(context)
    }
  }

  fun wrapDrawable(drawable: Drawable): Drawable = DrawableCompat.wrap(drawable)
}
