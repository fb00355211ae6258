/*
 * Builds a bottom sheet from an ActionDialog model: the init block shows or hides each header,
 * message, image and button view according to which model fields are set, then wires button clicks
 * to the model's actions. Any button click sets the clicked flag, which onClose passes to the
 * model's checkedAction together with this sheet. Registered ActionCallbacks are told once when
 * the sheet views are removed and then dropped. The model's showAction runs last, after every view
 * is configured, and the model keeps a positiveEnabledListener that toggles the positive button
 * afterwards.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.ButtonDefaultBackground
import kotlinx.coroutines.CoroutineScope
import java.util.ArrayList

open class ActionSheetDialog(
	host: DialogHost,
	dialog: ActionDialog
) : BottomSheetDialogBase<ActionDialog>(host, dialog, R.layout.dialog_sheet_simple) {
	private val headerView: TextView = sheetContainer.findViewById(R.id.header_text_view)
	private val contentText: TextView =
		sheetContainer.findViewById(R.id.content_text_view)
	private val largeImageView: ImageView = sheetContainer.findViewById<ImageView>(R.id.large_image_view)
	private val pictureView: ImageView = sheetContainer.findViewById<ImageView>(R.id.small_image_view)
	private val positiveButton: TextView = sheetContainer.findViewById<TextView>(R.id.button_positive)
	private val positiveSubtext: TextView =
		sheetContainer.findViewById<TextView>(R.id.positive_button_subtext)
	private val negativeButton: TextView = sheetContainer.findViewById<TextView>(R.id.button_negative)
	/**
	 * Assigned in init from the pro_badge view and shown only when the model's isProBadgeVisible
	 * is true.
	 */
	val proBadge: View
	private val callbacks: MutableList<ActionCallback> = ArrayList<ActionCallback>()
	/**
	 * Becomes true on a positive, negative or neutral click and is never reset, so onClose can
	 * tell a button close from any other dismiss.
	 */
	private var clicked: Boolean = false

	/**
	 * Callbacks run after the superclass removes the views, and the list is cleared afterwards so
	 * a later call does not notify them again.
	 */
	override fun removeSheetViews() {
		super.removeSheetViews()
		for (c in callbacks) {
			c.onDismissed()
		}
		callbacks.clear()
	}

	/**
	 * Reports the close before the superclass's own close handling, passing whether a button was
	 * clicked.
	 */
	override fun onClose() {
		val cc = (model as ActionDialog).checkedAction
		if (cc != null) cc(this, clicked)
		super.onClose()
	}

	/** The activity showing the dialog */
	val context: Context get() = controller
	/**
	 * Context and activity both return the same controller, and launcher and component both return
	 * coreHost.
	 */
	val activity: BaseActivity get() = controller
	val launcher: AppComponent get() = coreHost
	val component: AppComponent get() = coreHost
	val scope: CoroutineScope get() = coroutineScope

	/**
	 * Callbacks added here fire on the next removeSheetViews, in the order they were added.
	 */
	fun addCallback(ac: ActionCallback) {
		callbacks.add(ac)
	}

	init {
		// A nonzero iconRes is inflated as a layout into the content container, and the inflated
		// view is handed to previewAction for setup.
		if (dialog.iconRes != 0) {
			val frame =
				sheetContainer.findViewById<ViewGroup>(R.id.content_view_container)
			frame.visibility = View.VISIBLE
			val iconView = inflater.inflate(dialog.iconRes, frame, false)
			frame.addView(iconView)
			val sc = dialog.previewAction
			if (sc != null) sc(this, iconView)
		}
		run {
			val titleStr = dialog.title
			// Null and empty titles both hide the header.
			if (titleStr != null && titleStr.length != 0) {
				headerView.visibility = View.VISIBLE
				headerView.text = titleStr
			} else {
				headerView.visibility = View.GONE
			}
		}
		if (dialog.message != null) {
			contentText.visibility = View.VISIBLE
			// With showPreview the message is kept spannable and gets LinkMovementMethod so its
			// link spans respond to taps.
			if (dialog.showPreview) {
				contentText.movementMethod = LinkMovementMethod.getInstance()
				contentText.setText(dialog.message, TextView.BufferType.SPANNABLE)
			} else {
				contentText.text = dialog.message
			}
		} else {
			contentText.visibility = View.GONE
		}
		// Runs after the block above and sets the message text again, so an empty message ends up
		// hidden and a non-empty one shown.
		val contentStr = dialog.message
		if (contentStr != null && contentStr.length != 0) {
			contentText.visibility = View.VISIBLE
			contentText.text = contentStr
		} else {
			contentText.visibility = View.GONE
		}
		val checkboxIcon = dialog.checkboxIcon
		if (checkboxIcon != null) {
			pictureView.visibility = View.VISIBLE
			// For a non-checkable model the tint is cleared so the drawable is drawn in its own
			// colors.
			if (!dialog.isCheckable) {
				pictureView.imageTintList = null
			}
			pictureView.setImageDrawable(checkboxIcon)
		} else {
			pictureView.visibility = View.GONE
		}
		if (dialog.largeImage != null) {
			largeImageView.visibility = View.VISIBLE
			largeImageView.setImageDrawable(dialog.largeImage)
		} else {
			largeImageView.visibility = View.GONE
		}
		val positiveStr = dialog.positiveText
		// A null positiveText hides the button whatever the footer is; otherwise the label is
		// appendSubtitle's result for the text and footer.
		val buttonStr: CharSequence? =
			if (positiveStr != null) ButtonDefaultBackground.appendSubtitle(
				positiveStr,
				dialog.footer
			) else null
		if (buttonStr != null && buttonStr.length != 0) {
			positiveButton.visibility = View.VISIBLE
			positiveButton.text = buttonStr
		} else {
			positiveButton.visibility = View.GONE
		}
		val subStr = dialog.checkboxText
		if (subStr != null && subStr.length != 0) {
			positiveSubtext.visibility = View.VISIBLE
			positiveSubtext.text = subStr
		} else {
			positiveSubtext.visibility = View.GONE
		}
		val helpStr = dialog.helpText
		if (helpStr != null && helpStr.length != 0) {
			negativeButton.visibility = View.VISIBLE
			negativeButton.text = helpStr
		} else {
			negativeButton.visibility = View.GONE
		}
		positiveButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				// Set before the action runs, so the flag is already true by the time onClose
				// reads it.
				clicked = true
				val pa = dialog.positiveAction
				if (pa != null) pa(this@ActionSheetDialog, v)
				// With isCancelable2 false the sheet stays open after the action.
				if (dialog.isCancelable2) dismiss()
			}
		})
		negativeButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				clicked = true
				val h = dialog.negativeAction
				if (h != null) h(this@ActionSheetDialog, v)
				if (dialog.isCancelable2) dismiss()
			}
		})
		proBadge = sheetContainer.findViewById(R.id.pro_badge)
		proBadge.visibility = if (dialog.isProBadgeVisible) View.VISIBLE else View.GONE
		if (dialog.isNeutralButton) {
			// Only with isNeutralButton does the subtext become clickable; unlike the other two
			// buttons it dismisses regardless of isCancelable2.
			positiveSubtext.setOnClickListener { v ->
				clicked = true
				dialog.neutralAction?.invoke(this@ActionSheetDialog, v)
				dismiss()
			}
		}
		positiveButton.isEnabled = dialog.positiveButtonEnabled
		// Lets the model change the positive button's enabled state after construction; the
		// initial state comes from positiveButtonEnabled above.
		dialog.positiveEnabledListener = { enabled -> positiveButton.isEnabled = enabled }
		// Called last so it sees every view already configured and the click listeners attached.
		dialog.showAction?.invoke(this)
	}

	interface ActionCallback {
		fun onDismissed()
	}
}
