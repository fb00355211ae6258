/*
 * Shows a bottom sheet inside the host activity's container: it is inflated and added hidden, and
 * on its first global layout it springs up from below the bottom edge and reports its height to
 * the billing session. Once the slide ends, if a promo is active and a subclass supplies
 * extraTextView, that view's elevation keeps bouncing until it is cancelled. The fields
 * dismissAnimator and actionView hold that bounce between calls. dismissSuspend slides the sheet
 * back down and only then removes it.
 */
package launcher

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.lifecycleScope
import app.launcher.AttributeUtils
import app.launcher.FavoritesLayout
import app.launcher.applySpringConfig
import app.launcher.awaitAnimatorEnd
import app.launcher.setInsetsListener
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.purchase.PurchaseReceiver
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class PurchaseSheet(
    private val billingSession: BillingSession,
    layoutRes: Int = R.layout.purchase_sheet_status,
) : ViewTreeObserver.OnGlobalLayoutListener, FavoritesLayout.LayoutListener {

    protected val activity: BaseActivity = billingSession.uiConnection
    protected val context: Context = activity
    protected val purchaseManager: PurchaseReceiver = billingSession.resultChannel
    protected val pricing: PurchaseModel = purchaseManager.currentPromo

    protected val sheetView: ViewGroup
        get() = sheetLayout

    /**
     * The activity from the billing session must be both a DialogHost and an Activity, or these
     * casts throw ClassCastException while the sheet is being built.
     */
    private val parentView: ViewGroup = (context as DialogHost).container
    /**
     * Inflating against parentView without attaching gives the sheet the container's layout
     * params, and init adds it afterwards.
     */
    private val sheetLayout: ViewGroup = (context as Activity).layoutInflater.inflate(layoutRes, parentView, false) as ViewGroup

    protected val headerTextView: TextView = sheetLayout.findViewById(R.id.header_text_view)
    protected val primaryButton: TextView = sheetLayout.findViewById(R.id.button_primary)
    protected val secondaryButton: TextView = sheetLayout.findViewById(R.id.button_secondary)
    protected val loadingTextView by LauncherUtil.unsafeLazy { sheetView.findViewById<TextView>(R.id.loading_text_view) }
    protected open val extraTextView: TextView? = null
    protected val divider by LauncherUtil.unsafeLazy { sheetView.findViewById<View>(R.id.loading_animation_view) }
    protected val loadingText: TextView
        get() = loadingTextView

    // The loading animation under the text
    protected fun detailTextView(): View = divider

    /**
     * Holds the view that was last given the bounce, so restartBounceIfIdle can start it again.
     */
    private var actionView: TextView? = null
    private val sheetAnimator: SpringAnimation = SpringAnimation(sheetLayout, DynamicAnimation.Y).apply {
        applySpringConfig(150f)
    }
    /**
     * Holds the elevation bounce, not the slide; it stays null until startBounce runs.
     */
    private var dismissAnimator: SpringAnimation? = null

    init {
        parentView.addView(sheetLayout)
        // Kept hidden until animateIn has placed it below the container, so it never flashes at
        // its laid-out position.
        sheetLayout.visibility = View.INVISIBLE
        // The sheet's height is unknown until layout, and the slide-in needs it.
        sheetLayout.viewTreeObserver.addOnGlobalLayoutListener(this)
        sheetLayout.setInsetsListener { view, insets, _, _ ->
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.systemWindowInsetBottom)
        }
    }

    abstract fun bindContent()

    override fun onLayoutChanged(favoritesLayout: FavoritesLayout) {}

    private fun animateIn() {
        activity.lifecycleScope.launch {
            val discountTag = extraTextView
            val hasPromo = purchaseManager.isPromoActive()
            // With a promo the tag starts flat so the bounce can rise from 0; without one it keeps
            // the fixed highlighted elevation.
            discountTag?.elevation = if (hasPromo) 0f
                else AttributeUtils.getDimension(activity, R.dimen.elevation_purchase_button_highlighted)
            // With a container 2000 px tall and a sheet 600 px tall, the sheet starts at y 2000
            // and springs to y 1400, flush with the bottom.
            sheetView.y = parentView.height.toFloat()
            sheetView.visibility = View.VISIBLE
            sheetAnimator.animateToFinalPosition((parentView.height - sheetView.height).toFloat())
            sheetAnimator.awaitAnimatorEnd()
            delay(400)
            if (discountTag != null && hasPromo) {
                actionView = discountTag
                startBounce(discountTag)
            }
        }
    }

    private fun startBounce(view: View) {
        dismissAnimator = SpringAnimation(view, ViewAnimations.elevationProperty, 0f).apply {
            // Zero damping keeps the elevation oscillating until the animation is cancelled.
            setSpring(SpringForce(0f).apply {
                setStiffness(5f)
                setDampingRatio(0f)
            })
            // The starting push is 5 dp per second, converted to pixels by the screen density.
            setStartVelocity(AttributeUtils.density(activity) * 5f)
            animateToFinalPosition(activity.resources.getDimension(R.dimen.elevation_purchase_button_highlighted))
        }
    }

    /**
     * Targets y equal to the container height, which puts the sheet just below the visible area,
     * and stops any bounce.
     */
    private fun refreshAnimatorHeight() {
        sheetAnimator.animateToFinalPosition(parentView.height.toFloat())
        dismissAnimator?.cancel()
    }

    fun startDismissAnimator() {
        dismissAnimator?.cancel()
    }

    open suspend fun dismissSuspend() {
        refreshAnimatorHeight()
        // Removal waits for the slide to finish, or the sheet would vanish partway down.
        sheetAnimator.awaitAnimatorEnd()
        parentView.removeView(sheetLayout)
    }

    override fun onGlobalLayout() {
        // Unregistering first makes the slide-in and the height report run only for the first
        // layout pass.
        sheetLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        animateIn()
        billingSession.onStateChanged(sheetLayout.height)
    }

    fun restartBounceIfIdle() {
        // Does nothing if no bounce was ever started; otherwise it restarts only once a bounce has
        // stopped, for example after startDismissAnimator, and startBounce replaces
        // dismissAnimator.
        dismissAnimator?.let { animator ->
            if (!animator.isRunning) {
                actionView?.let { startBounce(it) }
            }
        }
    }

    companion object
}
