package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import dralalio.launcher.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.launcher.runOnBottomSheetHidden
import app.launcher.setInsetsListener

/**
 * Base layout container for bottom-sheet based dialogs
 *
 * @param host is the [DialogHost] instance for this view
 * @param model is the [BaseModule] instance for this
 *  view
 * @param layoutId is a layout resource id used to inflate the
 *  content view
 */
abstract class BottomSheetDialogBase<out DM : BaseModule>
    (host: DialogHost, model: DM, private val layoutId: Int)
    : InflatingSheet<DM>(host, model), ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * Set to `true` once the dialog is closed; after that the sheet state
     * is no longer changed
     */
    private var dismissed = false

    // Inflated unattached; the overlay's apply block adds it to the container beneath the sheet
    // root.
    val dimView = inflater.inflate(R.layout.dialog_background_dimm, host.container, false)
        as DialogDismissView

    private val overlayView =
        (inflater.inflate(R.layout.dialog_sheet_root, host.container, false) as ViewGroup).apply {
            // The dim view is added first so the sheet root is drawn above it
            host.container.addView(dimView)
            host.container.addView(this)

            // Starts fully transparent; onSlide and applySheetState raise it as the sheet appears.
            dimView.alpha = 0f
            setOnClickListener { dismiss() }
        }

    /**
     * The container with a content: will be used in [BottomSheetBehavior]
     * to display sliding window
     */
    val sheetContainer: ViewGroup = findSheetContainer()

    protected final override val contentContainer: ViewGroup get() = overlayView

    /**
     * Hardware layers are used while the sheet is settling. Once any other state
     * is reached they are released and never used again.
     */
    private var hardwareLayersActive = true

    override val layoutResId: Int get() = layoutId

    private val sheetBehavior = BottomSheetBehavior.from<View>(sheetContainer).apply {
        // Set before the callback is registered, so this initial hidden state never reaches
        // onStateChanged and cannot dismiss the dialog.
        state = BottomSheetBehavior.STATE_HIDDEN

        addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                this@BottomSheetDialogBase.onStateChanged(bottomSheet, newState)
                // Hardware layers serve only the first settle; the first other state clears them
                // for good.
                if (hardwareLayersActive) {
                    if (newState == BottomSheetBehavior.STATE_SETTLING) {
                        sheetContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        dimView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    } else {
                        clearHardwareLayers()
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                this@BottomSheetDialogBase.onSlide(bottomSheet, slideOffset)
                // A negative offset means the sheet is between collapsed and hidden,
                // so the dim fades out along with it
                dimView.alpha = if (slideOffset < 0f)
                    // For example, offset -0.25 gives alpha 0.75, and -1 (fully hidden) gives 0.
                    1f + slideOffset
                else
                    1f
            }
        })
    }

    init {
        sheetContainer.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    @SuppressLint("SwitchIntDef")
    private fun applySheetState(animate: Boolean) {
        // After onClose, later inset passes must not move a closing sheet back open.
        if (dismissed) {
            return
        }

        // Hidden or settling sheets are opened; an expanded sheet only gets full dim back; other
        // states are left as they are.
        when (sheetBehavior.state) {
            BottomSheetBehavior.STATE_HIDDEN,
            BottomSheetBehavior.STATE_SETTLING -> {
                sheetBehavior.state = if (animate)
                    BottomSheetBehavior.STATE_EXPANDED
                else
                    BottomSheetBehavior.STATE_COLLAPSED
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                dimView.alpha = 1f
            }
        }
    }

    override fun onContentReady() {
    }

    /** Applies window insets once the sheet has been laid out for the first time */
    final override fun onGlobalLayout() {
        // Only the first layout pass is needed
        sheetContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // Keep the sheet root below the status bar and pad the scroll target
        // above the navigation bar
        overlayView.setInsetsListener { v, insets, _, originalMargin ->
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = originalMargin.top + insets.systemWindowInsetTop
            v.layoutParams = params

            // Runs on every inset pass, and this is what first opens the sheet. True expands it,
            // false collapses it.
            applySheetState(shouldApplyTopInset)
        }

        scrollTarget.setInsetsListener { view, windowInsets, originalPadding, _ ->
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                originalPadding.bottom + windowInsets.systemWindowInsetBottom
            )
        }
    }

    protected open val shouldApplyTopInset: Boolean get() = true
    protected open val scrollTarget: View get() = sheetContainer

    protected open fun onStateChanged(bottomSheet: View, newState: Int) {
        // Any route to the hidden state, such as a swipe down, closes the dialog.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            dismiss()
        }
    }

    protected open fun clearHardwareLayers() {
        sheetContainer.setLayerType(View.LAYER_TYPE_NONE, null)
        dimView.setLayerType(View.LAYER_TYPE_NONE, null)
        // Cleared once and never re-enabled, so later settles draw without layers.
        hardwareLayersActive = false
    }

    protected open fun onSlide(bottomSheet: View, slideOffset: Float) {
    }

    protected open fun removeSheetViews() {
        host.container.removeView(overlayView)
        host.container.removeView(dimView)
    }

    override fun onClose() {
        super.onClose()
        // Set before removal is scheduled so applySheetState stops changing the sheet while it
        // closes.
        dismissed = true
        sheetBehavior.runOnBottomSheetHidden {
            removeSheetViews()
        }
    }
}
