/*
 * Extension helpers for Android views that defer insets requests until a view is attached and keep
 * one cached spring per animated property on each view. Cached springs are stored as view tags,
 * keyed by per-property resource ids. A set of suspend functions turns one-shot callbacks (layout
 * passes, Lottie, spring and property-animator ends) into coroutine resumptions. Each of these
 * listeners removes itself when it fires, and the cancellable variants also remove it when the
 * coroutine is cancelled. Smaller helpers hide a bottom sheet and then act, snapshot padding and
 * margins for insets handling, and grow or trim a group's children to a target count.
 */
package app.launcher

import android.animation.Animator
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.EditText
import dralalio.launcher.R
import android.animation.AnimatorListenerAdapter
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.util.ViewAnimations
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Gives each supported DynamicAnimation property its own tag key, so getOrCreateSpring can cache
 * separate springs for, say, TRANSLATION_Y and ALPHA on the same view; any other property throws.
 */
private fun getPropertyResId(property: DynamicAnimation.ViewProperty): Int = when (property) {
    DynamicAnimation.TRANSLATION_X -> R.id.translation_x
    DynamicAnimation.TRANSLATION_Y -> R.id.translation_y
    DynamicAnimation.TRANSLATION_Z -> R.id.translation_z
    DynamicAnimation.SCALE_X -> R.id.scale_x
    DynamicAnimation.SCALE_Y -> R.id.scale_y
    DynamicAnimation.ROTATION -> R.id.rotation
    DynamicAnimation.ROTATION_X -> R.id.rotation_x
    DynamicAnimation.ROTATION_Y -> R.id.rotation_y
    DynamicAnimation.X -> R.id.x
    DynamicAnimation.Y -> R.id.y
    DynamicAnimation.Z -> R.id.z
    DynamicAnimation.ALPHA -> R.id.alpha
    DynamicAnimation.SCROLL_X -> R.id.scroll_x
    DynamicAnimation.SCROLL_Y -> R.id.scroll_y
    else -> throw IllegalAccessException("Unknown ViewProperty: $property")
}

/**
 * Calling requestApplyInsets on a detached view would not deliver insets, so the request is
 * postponed until the first attach.
 */
fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow) {
        // We're already attached, just request as normal.
        requestApplyInsets()
    } else {
        // We're not attached to the hierarchy, add a listener to
        // request when we are.
        addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The listener removes itself first, so later detach and reattach cycles do
                    // not trigger further requests.
                    v.removeOnAttachStateChangeListener(this)
                    v.requestApplyInsets()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // Nothing to do.
                }
            },
        )
    }
}

/**
 * The group is passed as parent so the inflated root gets layout params from it; with the default
 * false the new view is returned unattached.
 */
fun ViewGroup.inflateView(resource: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(resource, this, attachToRoot)

private val View.paddingRect: Rect
    get() = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)

/**
 * Falls back to an all-zero rect when the layout params carry no margins.
 */
private val View.marginRect: Rect
    get() = (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
    } ?: Rect(0, 0, 0, 0)

/**
 * Padding and margins are captured once, before any insets arrive, so the listener always gets the
 * original values and can add insets to them on every pass instead of stacking them.
 */
fun View.setInsetsListener(listener: (view: View, insets: WindowInsets, paddingRect: Rect, marginRect: Rect) -> Unit) {
    val paddingRect = paddingRect
    val marginRect = marginRect
    setOnApplyWindowInsetsListener { v, insets ->
        listener(v, insets, paddingRect, marginRect)
        // The same insets are returned, so none are consumed here.
        insets
    }
    requestApplyInsetsWhenAttached()
}

/**
 * Returns true only for the matching action id, marking it handled; every other id returns false
 * so default handling continues.
 */
fun EditText.setOnEditorAction(actionId: Int, action: () -> Unit) = setOnEditorActionListener { _, id, _ ->
    if (id == actionId) {
        action()
        return@setOnEditorActionListener true
    }
    false
}

/**
 * The stiffness, damping and velocity arguments only take effect when the spring is first created.
 * A later call with stiffness 500 returns the cached spring still at 200; use applySpringConfig to
 * change it.
 */
fun View.getOrCreateSpring(
    property: DynamicAnimation.ViewProperty,
    stiffness: Float = 200f,
    dampingRatio: Float = 0.75f,
    startVelocity: Float? = null,
): SpringAnimation {
    val key = getPropertyResId(property)
    return getTag(key) as? SpringAnimation ?: SpringAnimation(this, property).also { animator ->
        val config = SpringForce()
        config.dampingRatio = dampingRatio
        config.stiffness = stiffness
        if (startVelocity != null) {
            animator.setStartVelocity(startVelocity)
        }
        animator.spring = config
        setTag(key, animator)
    }
}

/**
 * If the sheet is already hidden, the action runs at once. Otherwise a one-shot callback runs it
 * on the next change to hidden.
 */
fun BottomSheetBehavior<*>.runOnBottomSheetHidden(action: () -> Unit) {
    if (state == BottomSheetBehavior.STATE_HIDDEN) {
        action()
    } else {
        addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(
                    bottomSheet: View,
                    newState: Int,
                ) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        removeBottomSheetCallback(this)
                        action()
                    }
                }

                override fun onSlide(
                    bottomSheet: View,
                    slideOffset: Float,
                ) = Unit // no-op
            },
        )
        // The state is set only after the callback is registered, so the change to hidden cannot
        // be missed.
        state = BottomSheetBehavior.STATE_HIDDEN
    }
}

/**
 * If the view is already laid out this returns at once; otherwise it resumes after the next global
 * layout pass.
 */
suspend fun View.awaitLaidOut() {
    if (isLaidOut) return // Nothing to do
    suspendCancellableCoroutine { cont ->
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                cont.resume(Unit)
            }
        }
        // On cancellation the listener is removed, so an abandoned wait never calls resume.
        cont.invokeOnCancellation { viewTreeObserver.removeOnGlobalLayoutListener(listener) }
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }
}

/**
 * Returns a ViewPropertyAnimator for fading in a view (alpha 1, 300ms).
 */
fun View.createFadeInAnimator(): android.view.ViewPropertyAnimator = animate()
    .alpha(1f)
    .setDuration(300)
    .setInterpolator(ViewAnimations.fastOutSlowInInterpolator)

/**
 * Returns immediately when nothing is playing; otherwise it resumes on the next end event.
 */
suspend fun LottieAnimationView.awaitLottieAnimationEnd() {
    if (!isAnimating) return // Nothing to do
    suspendCancellableCoroutine { cont ->
        val listener =
            animatorEndListener { listener ->
                removeAnimatorListener(listener)
                // The listener detaches itself before resuming, so a later playback does not
                // resume this continuation again.
                cont.resume(Unit)
            }
        addAnimatorListener(listener)
        cont.invokeOnCancellation { removeAnimatorListener(listener) }
    }
}

/**
 * The canceled flag is ignored, so this resumes both when the spring settles and when it is
 * cancelled.
 */
suspend fun SpringAnimation.awaitAnimatorEnd() {
    if (!isRunning) return // Nothing to do
    suspendCancellableCoroutine { cont ->
        val listener = object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: DynamicAnimation<*>?,
                canceled: Boolean,
                value: Float,
                velocity: Float,
            ) {
                removeEndListener(this)
                cont.resume(Unit)
            }
        }
        addEndListener(listener)
        cont.invokeOnCancellation { removeEndListener(listener) }
    }
}

/**
 * Non-cancellable variant of [awaitAnimatorEnd].
 */
suspend fun SpringAnimation.awaitAnimatorEndUncancellable() {
    // Cancelling the coroutine does not remove this listener; it stays registered until the spring
    // next ends.
    if (!isRunning) return
    suspendCoroutine { cont ->
        addEndListener(object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: DynamicAnimation<*>?,
                canceled: Boolean,
                value: Float,
                velocity: Float,
            ) {
                removeEndListener(this)
                cont.resume(Unit)
            }
        })
    }
}

/**
 * Create a new {@link Animator.AnimatorListener} which runs some action when this end is triggered
 * and ensures the listener is added to the view.
 */
fun LottieAnimationView.animatorEndListener(action: (listener: Animator.AnimatorListener) -> Unit): Animator.AnimatorListener =
    object : AnimatorListenerAdapter() {
        // Both end overloads are overridden, so the action runs whichever one the animator
        // invokes.
        override fun onAnimationEnd(animator: Animator) {
            action(this)
        }

        override fun onAnimationEnd(
            animator: Animator,
            isReverse: Boolean,
        ) {
            action(this)
        }
    }.also { addAnimatorListener(it) }

/**
 * Helper method to add or remove views to ViewGroups to line up with a certain total.  
 */
fun ViewGroup.setChildCount(desiredCount: Int, provider: () -> View) {
    // Example: with 5 children and a target of 3, offset is -2 and removeViews(3, 2) drops the
    // last two. With 1 child, provider is called twice and both new views are appended.
    val offset = desiredCount - childCount
    if (offset != 0) {
        if (offset > 0) {
            for (i in 0 until offset) {
                addView(provider())
            }
        } else {
            removeViews(desiredCount, -offset)
        }
    }
}

/**
 * Apply a new spring config to this SpringAnimation.
 */
fun SpringAnimation.applySpringConfig(
    stiffness: Float = 200f,
    dampingRatio: Float = 1f,
    startVelocity: Float? = null,
): SpringAnimation {
    // A fresh SpringForce replaces the old one, so any setting not passed here reverts to its
    // default. Note the default damping here is 1, not the 0.75 used by getOrCreateSpring.
    val config = SpringForce()
    config.stiffness = stiffness
    config.dampingRatio = dampingRatio
    // The velocity is set only when one is given, leaving any existing start velocity untouched.
    if (startVelocity != null) {
        setStartVelocity(startVelocity)
    }
    this.spring = config
    return this
}

/**
 * Returns the screen coordinates of this view's bounds.
 */
val View.screenBounds: Rect
    get() {
        // Example: a view at screen (10, 40) that is 100 by 50 gives Rect(10, 40, 110, 90).
        val coords = IntArray(2)
        getLocationOnScreen(coords)
        return Rect(coords[0], coords[1], coords[0] + width, coords[1] + height)
    }

/**
 * Suspend until this ViewPropertyAnimator completes via withEndAction.
 */
suspend fun android.view.ViewPropertyAnimator.awaitAnimatorEnd() {
    // withEndAction fires only when the animation ends normally; if the animation is cancelled,
    // this stays suspended until the coroutine itself is cancelled.
    suspendCancellableCoroutine { cont ->
        withEndAction { cont.resume(Unit) }
    }
}
