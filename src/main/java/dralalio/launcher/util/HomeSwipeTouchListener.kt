/*
 * Turns vertical drags on the home screen into status bar peeks and fling actions. A gesture
 * starts only when an overscroll is reported while a drag is in progress: that callback obtains a
 * VelocityTracker and records whether the top or bottom edge was overscrolled. Later moves feed
 * the tracker and, in the top zone, toggle a status bar peek around a moving anchor. On up or
 * cancel, the layout springs back, the fling velocity picks an action, the tracker is recycled and
 * the zone returns to the middle.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

import app.launcher.ActivityEventHub
import app.launcher.ProfileStore
import app.launcher.PageType
import app.launcher.StatusBarAction

import dralalio.launcher.R
import dralalio.launcher.ui.OverscrollHelper
import dralalio.launcher.ui.RubberBandLayout

import kotlin.math.abs

class HomeSwipeTouchListener(
        private val context: Context,
        private val launcherHost: ActivityEventHub,
        private val layout: RubberBandLayout,
        private val presenter: ProfileStore,
        private val preferences: SharedPreferences
) : View.OnTouchListener, OverscrollHelper.OverscrollListener {
    private var dragging = false
    private var anchorY = 0f
    private var flingThreshold = 0f
    private var firstMove = false
    private var peeked = false
    private var peekOffset = 0f
    private var velocityTracker: VelocityTracker? = null
    private var consumed = false
    private var touchZone: TouchZone = TouchZone.MIDDLE

    init {
        val config = ViewConfiguration.get(context)
        // Measured in pixels per second, since the velocity is computed over 1000 ms units in
        // onTouchEnd.
        flingThreshold = config.scaledMinimumFlingVelocity * 30f
        peekOffset = context.resources.getDimension(R.dimen.gesture_peek_status_bar_threshold)
    }

    private val isHomeSearchEnabled: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)

    // OverscrollHelper.OverscrollListener interface implementation
    override fun onOverscrollChanged(isTop: Boolean) {
        // Only the first overscroll of a drag starts tracking. An overscroll that arrives before
        // any ACTION_MOVE has set dragging is ignored.
        if (velocityTracker == null && dragging) {
            velocityTracker = VelocityTracker.obtain()
            firstMove = true
            if (isTop) {
                peeked = false
            }
            // The zone stays fixed for the rest of the gesture and decides which fling action can
            // fire.
            touchZone = if (isTop) TouchZone.TOP else TouchZone.BOTTOM
        }
    }

    // OverscrollHelper.OverscrollListener interface implementation
    override fun onOverscrollEnd() = Unit

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (consumed) {
                    return true
                }
                dragging = true
                // Pulling down past the anchor peeks the status bar, moving back up hides it again
                if (touchZone == TouchZone.TOP) {
                    if (firstMove) {
                        // The anchor moves peekOffset to the finger's side, which gives
                        // hysteresis. With an offset of 20 and a first y of 100, the anchor
                        // becomes 120. At y 121 the bar peeks and the anchor becomes 101. At y 100
                        // the bar hides and the anchor is 120 again.
                        anchorY = event.y + peekOffset
                        firstMove = false
                    } else {
                        if (peeked) {
                            if (event.y < anchorY) {
                                launcherHost.launchFlow.post(StatusBarAction.HIDE_STATUS_BAR)
                                anchorY = event.y + peekOffset
                                peeked = false
                            }
                        } else {
                            if (event.y > anchorY) {
                                // On the search page no peek is posted, but peeked still flips, so
                                // a later upward move still posts HIDE.
                                if (presenter.currentPageType != PageType.SEARCH) {
                                    launcherHost.launchFlow.post(StatusBarAction.PEEK_STATUS_BAR)
                                }
                                anchorY = event.y - peekOffset
                                peeked = true
                            }
                        }
                    }
                }
                velocityTracker?.addMovement(event)
            }
            // Both up and cancel end the gesture the same way, including running fling detection.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> return onTouchEnd(event)
        }
        return consumed
    }

    private fun onTouchEnd(event: MotionEvent): Boolean {
        layout.animateOverscroll(0f)
        dragging = false
        firstMove = false
        velocityTracker?.apply {
            computeCurrentVelocity(1000)
            // Positive y velocity means the finger moved down the screen.
            val yVelocity = getYVelocity(event.getPointerId(event.actionIndex))
            if (abs(yVelocity) > flingThreshold) {
                // A downward fling from the top opens search when the search page and home search
                // are both active. Otherwise it expands the notifications panel. An upward fling
                // from the bottom on the home page opens the default screen, but only when home
                // search is on.
                if (yVelocity > 0 && touchZone == TouchZone.TOP) {
                    if (presenter.currentPageType == PageType.SEARCH && isHomeSearchEnabled) {
                        presenter.openSearch()
                    } else {
                        LauncherUtil.expandNotificationsPanel(context)
                    }
                } else if (yVelocity < 0 && touchZone == TouchZone.BOTTOM && presenter.currentPageType == PageType.HOME
                        && isHomeSearchEnabled) {
                    presenter.openDefaultScreenWithAnimation()
                }
            }
            clear()
            recycle()
            // Clearing the reference lets the next overscroll obtain a fresh tracker.
            velocityTracker = null
        }
        // Returning to MIDDLE keeps later drags from peeking until a new overscroll sets a zone.
        touchZone = TouchZone.MIDDLE
        return consumed
    }

    enum class TouchZone {
        TOP,
        MIDDLE,
        BOTTOM
    }

    companion object
}
