package dralalio.launcher.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtil
import app.launcher.ContextColors
import app.launcher.resolveBooleanAttribute
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * An activity drawn behind the status bar. It re-applies its system UI flags after a delay and
 * slides a top overlay view together with the status bar.
 */
abstract class ImmersiveLauncherActivity : BaseActivity(), View.OnSystemUiVisibilityChangeListener {

    /** `true` while the system status bar is visible. */
    private var systemUiShown = false

    private var overlayView: View? = null
    private var hideSystemUiJob: Job? = null

    /** `true` when no scrim is drawn behind the overlay views. */
    private var immersiveEnabled = false

    /**
     * Called after this activity's own handling of each visibility change.
     */
    private val systemUiVisibilityChangeListeners = ArrayList<View.OnSystemUiVisibilityChangeListener>()

    // Extra system UI flags.

    open val extraSystemUiFlags: Int = 0

    // When true, the system status bar is hidden again a short while after it became visible.
    var isAutoHideEnabled = true
        set(value) {
            // Only a real change acts. Turning auto-hide off also cancels a pending hide.
            if (field != value) {
                field = value
                if (!value) {
                    cancelHideSystemUiJob()
                }
                applySystemUiFlags(value, false)
            }
        }

    private fun applySystemUiFlags(shownSystemUi: Boolean = true, force: Boolean = false) {
        // Applied only when the tracked status-bar state equals [shownSystemUi], or when [force].
        if (systemUiShown == shownSystemUi || force) {
            @Suppress("DEPRECATION")
            window.decorView.apply {
                // Keeps bits already set, e.g. HIDE_NAVIGATION from setNavigationHidden. Layout
                // stays full screen with stable insets, so content doesn't jump when the bar shows
                // or hides.
                var flags = systemUiVisibility or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE or
                        extraSystemUiFlags or
                        0
                // true adds FULLSCREEN, which hides the status bar; false clears it.
                flags = if (shownSystemUi) {
                    flags or View.SYSTEM_UI_FLAG_FULLSCREEN or 0
                } else {
                    flags and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
                }
                systemUiVisibility = flags
            }
        }
    }

    private fun cancelHideSystemUiJob() {
        hideSystemUiJob?.cancel()
    }

    /**
     * Hides the system status bar after a delay if [isAutoHideEnabled] is still `true`.
     * Restarts the countdown.
     */
    private fun hideSystemUiSoon() {
        // A new call replaces a pending hide, so the countdown starts again.
        cancelHideSystemUiJob()
        hideSystemUiJob = launch {
            // 4 seconds.
            delay(4000) // DateUtils.SECOND_IN_MILLIS * 4
            // Checked again after the wait, because auto-hide may have been turned off meanwhile.
            if (isAutoHideEnabled) {
                applySystemUiFlags(true, false)
            }
            hideSystemUiJob = null
        }
    }

    /**
     * Registers a callback to receive change events for view's system UI visibility. Unlike the
     * framework version of this method this may be called before attached to a window.
     */
    fun addSystemUiVisibilityListener(listener: View.OnSystemUiVisibilityChangeListener) {
        systemUiVisibilityChangeListeners.add(listener)
    }

    /**
     * Removes a callback that was earlier registered by [addSystemUiVisibilityListener].
     */
    fun removeSystemUiVisibilityListener(listener: View.OnSystemUiVisibilityChangeListener) {
        systemUiVisibilityChangeListeners.remove(listener)
    }

    /** Sets up the top and bottom overlay views and makes them visible. */
    fun initOverlayViews(topOverlayView: View, overlayView: View) {
        // Only the top overlay is kept: it is the one slid with the status bar.
        this.overlayView = topOverlayView

        // Only on API 23 and later with isOnWallpaperDark set. Then no scrims are drawn, and the
        // status icon color follows the same flag.
        immersiveEnabled = SdkVersionFlags.isAtLeastMarshmallow &&
                resolveBooleanAttribute(R.attr.isOnWallpaperDark)
        ViewUtil.setDarkStatusIcons(immersiveEnabled, this)
        if (!immersiveEnabled) {
            val scrimColor = ContextColors.getColor(this, R.color.scrim)
            // 8 stops. The top scrim fades downward from the top edge, the bottom one upward from
            // the bottom edge.
            topOverlayView.background = GradientDrawables.getGradientDrawable(scrimColor, 8, Gravity.TOP)
            overlayView.background = GradientDrawables.getGradientDrawable(scrimColor, 8, Gravity.BOTTOM)
        }

        topOverlayView.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE
    }

    /**
     * Sets whether or not the system navigation bar should be hidden.
     */
    fun setNavigationHidden(hide: Boolean) {
        @Suppress("DEPRECATION")
        window.decorView.apply { systemUiVisibility = if (hide) {
            // Only the HIDE_NAVIGATION bit changes; the other flags are kept.
            systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
        }}
    }

    /**
     * Similar to [applySystemUiFlags] except
     * nothing will be done if [isAutoHideEnabled] is `false`.
     */
    fun applySystemUiFlagsIfEnabled(shownSystemUi: Boolean, content: Boolean) {
        if (isAutoHideEnabled) {
            applySystemUiFlags(shownSystemUi, content)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forced, so the initial flags are applied whatever the tracked state.
        applySystemUiFlags(isAutoHideEnabled, true)
        window.decorView.setOnSystemUiVisibilityChangeListener(this)
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // True when the FULLSCREEN bit is clear, i.e. the status bar is visible.
        systemUiShown = (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) and View.SYSTEM_UI_FLAG_FULLSCREEN == 0

        if (isAutoHideEnabled) {
            if (systemUiShown) {
                // A bar that has appeared is hidden again after 4 seconds; a hidden bar needs no
                // pending hide.
                hideSystemUiSoon()
            } else {
                cancelHideSystemUiJob()
            }
        } else if (systemUiShown) {
            // Do nothing.
        } else {
            // With auto-hide off and the bar hidden, the tracked state matches false, so
            // FULLSCREEN is cleared and the bar comes back.
            applySystemUiFlags(systemUiShown, false)
        }

        // Slide the top overlay in or out together with the status bar.
        if (!immersiveEnabled) {
            // Slides the overlay to y 0 when the bar shows, or up by its own height out of view,
            // over 800 ms.
            overlayView?.apply {
                val animator = animate().setDuration(800L)
                if (systemUiShown) {
                    animator.interpolator = ViewAnimations.getFastOutSlowInInterpolator()
                    animator.y(0f)
                } else {
                    animator.interpolator = ViewAnimations.getLinearOutSlowInInterpolator()
                    animator.y(-height.toFloat())
                }
            }
        }

        // Listeners get the raw visibility flags, not just systemUiShown.
        for (l in systemUiVisibilityChangeListeners) {
            l.onSystemUiVisibilityChange(visibility)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (isAutoHideEnabled) {
            if (hasFocus) {
                // Regaining focus hides a visible status bar at once. Losing focus only cancels
                // the pending hide.
                applySystemUiFlags(true, false)
            } else {
                cancelHideSystemUiJob()
            }
        }
    }

    companion object
}
