/*
 * Shows a brief onboarding overlay that fades in, pops the right edge handle and then the left one
 * in and back out, and then dismisses itself. The init block sets everything up: the inset
 * padding, the scrim gradients, and the hidden starting state that a single coroutine then
 * animates in order. Closing runs a fade-out first, and only after it ends removes the root view
 * from the host container and hands off to the base class.
 */
package app.launcher

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.InflatingSheet
import dralalio.launcher.dialog.SelectionModel
import dralalio.launcher.ui.GradientCache
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AlphabetOnboardingDialog(dialogHost: DialogHost, model: SelectionModel) :
    InflatingSheet<SelectionModel>(
        dialogHost,
        model
    ), ViewTreeObserver.OnGlobalLayoutListener {
    override val layoutResId: Int
        get() = R.layout.dialog_alphabet_onboarding

    val container: ViewGroup = createContainer()

    init {
        // Top padding is the sum of the base padding, the system window top inset and the model's
        // topOffset, while the bottom gets only the bottom inset; for example 0 + 24 + 48 gives 72
        // on top.
        setInsetsListener(container) { _, windowInsets, padding, _ ->
            val systemWindowBox = container.findViewById<View>(R.id.system_window_box)
            systemWindowBox.setPadding(
                systemWindowBox.paddingLeft,
                padding.top + windowInsets.systemWindowInsetTop + presenter.model.topOffset,
                systemWindowBox.paddingRight,
                padding.bottom + windowInsets.systemWindowInsetBottom
            )
        }

        val scrimViewLeft = container.findViewById<View>(R.id.scrim_view_left)
        val scrimViewRight = container.findViewById<View>(R.id.scrim_view_right)

        val isOnWallpaperDark = AttributeUtils.getBoolean(
            host.uiConnection,
            R.attr.isOnWallpaperDark
        )
        // The intense gradient backgrounds are applied only when the wallpaper is not dark;
        // otherwise the scrims keep whatever background the layout gives them.
        if (!isOnWallpaperDark) {
            val intenseColor = ContextColors.getColor(controller, R.color.scrim_intense)
            scrimViewLeft.background = GradientCache.getGradientDrawable(
                intenseColor, 8, Gravity.LEFT
            )
            scrimViewRight.background = GradientCache.getGradientDrawable(
                intenseColor, 8, Gravity.RIGHT
            )
        }

        container.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener { })

        // The container starts fully transparent and both handles start invisible, so nothing
        // shows before the coroutine fades them in.
        container.alpha = 0f
        val handleLeft = container.findViewById<View>(R.id.handle_left)
        val handleRight = container.findViewById<View>(R.id.handle_right)
        handleLeft.visibility = View.INVISIBLE
        handleRight.visibility = View.INVISIBLE
        val coroutineScope = coroutineScope

        // Fade in, show each handle once, then close the dialog.
        coroutineScope.launch {
            // Each await suspends until its animation ends, so the steps run strictly one after
            // another and dismiss happens only after both handles finish.
            val animator = ViewAnimations.fadeInSlideUp(container)
            animator.awaitAnimationEnd()
            delay(200)
            handleRight.visibility = View.VISIBLE
            animateHandle(handleRight)
            handleLeft.visibility = View.VISIBLE
            animateHandle(handleLeft)
            dismiss()
        }
    }

    override fun onGlobalLayout() {

    }

    override fun onContentReady() {

    }

    override fun onClose() {
        // The root view stays attached until the fade-out completes, and super.onClose runs last,
        // after the removal.
        coroutineScope.launch {
            val animator = ViewAnimations.fadeOut(container)
            animator.awaitAnimationEnd()
            host.container.removeView(rootView)
            super.onClose()
        }
    }

    private suspend fun animateHandle(handle: View) {
        handle.scaleY = 0f
        handle.scaleX = 0f
        handle.pivotX = handle.width / 2.0f
        handle.pivotY = 0f
        // The handle grows over 300 ms and then shrinks over 250 ms, so each handle takes about
        // 550 ms in all.
        handle.animate()
            .scaleX(1f)
            .apply {
                setInterpolator(ViewAnimations.FAST_OUT_SLOW_IN_INTERPOLATOR)
                setDuration(300)
            }.scaleY(1f)
            .awaitAnimationEnd()

        handle.pivotY = handle.height.toFloat()

        handle.animate()
            .scaleX(0f)
            .scaleY(0f)
            .apply {
                setDuration(250)
                interpolator = ViewAnimations.LINEAR_OUT_SLOW_IN_INTERPOLATOR
            }.awaitAnimationEnd()
    }
}
