/*
 * Sets up a dismissible dialog over the host: a dim background view plus a dialog root from
 * createDialogRoot, whose inner dialog view, or else the root itself, becomes the content
 * container. The dim view fades in once after the content's first layout pass, and tapping it
 * dismisses. When the root is an ElasticDragDismissFrameLayout the dialog listens to it and
 * dismisses on a completed drag. onClose detaches that listener and removes both views from
 * host.container.
 */
package dralalio.launcher.dialog

import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import dralalio.launcher.R
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.util.ViewAnimations

abstract class BaseDismissDialog<T : BaseModule>(
	host: DialogHost,
	model: T,
	layoutId: Int
) :
	InflatingSheet<T>(host, model), ViewTreeObserver.OnGlobalLayoutListener,
	ElasticDragDismissFrameLayout.DragListener {
	private val dimView: DialogDismissView
	private val dialogRoot: ViewGroup
	final override val contentContainer: ViewGroup
	private val layoutId: Int
	private var dragLayout: ElasticDragDismissFrameLayout? = null


	override val layoutResId: Int get() = layoutId

	override fun onDismissed() {
		dismiss()
	}

	/**
	 * Drag progress is ignored; only a completed drag, through onDismissed, closes the dialog.
	 */
	override fun onDrag(elasticOffsetX: Float, elasticOffsetY: Float, rawOffsetX: Float, rawOffsetY: Float) {
	}

	override fun onClose() {
		super.onClose()
		if (dragLayout != null)
			dragLayout!!.removeListener(this)
		host.container.removeView(dialogRoot)
		host.container.removeView(dimView)
	}

	override fun onGlobalLayout() {
		// Removed first so the fade-in runs only on the first layout pass, not on later relayouts.
		contentContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
		dimView.setAlpha(0f)
		ViewAnimations.fadeInLong(dimView)
	}

	fun fadeOutDimView(): ViewPropertyAnimator {
		return ViewAnimations.fadeOut(dimView)
	}

	protected fun getDragLayout(): ElasticDragDismissFrameLayout? {
		return dragLayout
	}

	protected fun getDialogRoot(): ViewGroup {
		return dialogRoot
	}

	init {
		// Stored before createDialogRoot runs, so layoutResId returns it for the rest of init.
		this.layoutId = layoutId

		dimView = inflater.inflate(R.layout.dialog_background_dimm, rootContainer, false) as DialogDismissView
		rootContainer.addView(dimView)
		dialogRoot = createDialogRoot()
		// Falls back to the root itself when the layout has no inner dialog container
		contentContainer = dialogRoot.findViewById<View?>(R.id.dialog) as ViewGroup? ?: dialogRoot

		dragLayout = if (dialogRoot is ElasticDragDismissFrameLayout) dialogRoot else null
		contentContainer.viewTreeObserver.addOnGlobalLayoutListener(this)
		dimView.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				dismiss()
			}
		})
		if (dragLayout != null)
			dragLayout!!.addListener(this)
	}
}
