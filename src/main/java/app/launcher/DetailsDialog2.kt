/*
 * Shows a details dialog for one launcher item: a header with its icon and an editable name, plus
 * two lists filled by DetailsAdapter. The constructor wires the views, but renaming only comes
 * alive once the header first gains focus. At that point ensureLabelHint attaches the text
 * listeners and loads the default label in the background to use as the hint. updateButtons swaps
 * the edit and reset buttons as the typed name moves away from or back to that label. On close, a
 * changed name goes to RenameItemInfoTask, and the callback is told whether an option was carried
 * out.
 */
package app.launcher

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import b.DetailsAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.BaseDismissDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsDialog2(host: DialogHost, dialog: DetailsDialog)
    : BaseDismissDialog<DetailsDialog>(host, dialog, R.layout.details_dialog) {
    private val iconView = contentContainer.findViewById<ImageView>(R.id.icon_image_view)
    private val headerText = contentContainer.findViewById<EditText>(R.id.header_text_view)
    private val editButton = contentContainer.findViewById<View>(R.id.info_button)
    private val resetButton = contentContainer.findViewById<View>(R.id.restore_button)
    /**
     * The dialog's item, cast to ItemInfo wherever it is renamed, edited or given new bounds.
     */
    private val info = dialog.getItem()
    /**
     * Default label from RenameItemInfoTask.getLabel; it stays empty until the background load
     * ends, so until then updateButtons compares against "".
     */
    private var label = ""
    /**
     * Set only by markContentReady, then handed to the model's callback in onClose.
     */
    private var contentReady = false
    /**
     * Makes ensureLabelHint run once. It also gates renaming in onClose, so a header that never
     * gained focus is never renamed.
     */
    private var labelHintAttached = false
    /**
     * Button state last shown, so updateButtons animates only when it flips.
     */
    private var nameChanged = false

    init {
        getDialogRoot().findViewById<RecyclerView>(R.id.recycler_view).apply {
            // Both lists use the same adapter type and differ only in the final flag.
            adapter = DetailsAdapter(coreHost, this@DetailsDialog2, dialog, false)
            layoutManager = LinearLayoutManager(context)
        }
        getDialogRoot().findViewById<RecyclerView>(R.id.recycler_view_2).apply {
            adapter = DetailsAdapter(coreHost, this@DetailsDialog2, dialog, true)
            layoutManager = LinearLayoutManager(context)
        }
        getDialogRoot().visibility = View.VISIBLE
        contentContainer.visibility = View.VISIBLE

        (contentContainer as MaxLayout).maxHeight = coreHost.preferenceStore.appConfig

        // Only deletable items get a tappable icon and a focusable header.
        val mutable = info.isDeletable()
        iconView.setImageDrawable(info.icon)
        // The current icon shows at once and is replaced when the coroutine's load returns.
        if (!info.isIconLoaded) {
            coroutineScope.launch {
                iconView.setImageDrawable(info.loadIcon(coreHost, mutable))
            }
        }
        if (mutable) {
            iconView.setOnClickListener { editIcon() }
        }
        val canEdit = info is AppShortcut
        // INVISIBLE rather than GONE keeps the button's space in the header.
        editButton.visibility = if (canEdit) View.VISIBLE else View.INVISIBLE
        if (canEdit) {
            editButton.setOnClickListener { view ->
                (info as ItemInfo).onBoundsChanged(coreHost, view.screenBounds,
                        ViewAnimations.makeClipRevealOptions(view))
            }
        }
        // Runs on every layout pass, because the vertical position depends on the content height.
        contentContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val contentHeight = contentContainer.height
            val contentY = coreHost.preferenceStore.computeContentY(dialog.getAnchor().y, contentHeight)
            contentContainer.y = contentY.toFloat()
        }

        headerText.setText(info.displayName)
        headerText.typeface = coreHost.textEditor.fontFamily
                .pickTypeface(isHeading = true, isBold = true)
        // A non-deletable item's header cannot take focus, so ensureLabelHint never runs for it.
        headerText.isClickable = mutable
        headerText.isFocusable = mutable
        headerText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        headerText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                ensureLabelHint()
            } else {
                // The keyboard is hidden on focus loss only when the decor view exists and has a
                // window token.
                val binder = host.uiConnection.window.peekDecorView()?.windowToken
                if (binder != null) {
                    host.inputMethodManager.hideSoftInputFromWindow(binder, 0)
                }
            }
        }
    }

    private fun ensureLabelHint() {
        if (!labelHintAttached) {
            labelHintAttached = true

            headerText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun afterTextChanged(p0: Editable?) {
                    updateButtons()
                }

            })
            // Returns false, so the editor's default action handling still runs after focus is
            // cleared.
            headerText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) headerText.clearFocus()
                false
            }
            // Reset restores the default label; clearing focus then hides the keyboard through the
            // focus listener.
            resetButton.setOnClickListener {
                headerText.setText(label)
                headerText.clearFocus()
            }

            // Load the default label in the background and show it as the hint
            val item = model.getItem()
            // After the IO load the hint is set and the buttons are re-checked, since the
            // comparison target has changed.
            coroutineScope.launch {
                label = withContext(Dispatchers.IO) {
                    RenameItemInfoTask.getLabel(coreHost, item)
                }
                headerText.hint = label
                updateButtons()
            }
        }
    }

    private fun editIcon() {
        coreHost.backupManager2.logEvent("details_edit_icon")
        val loader = coreHost.iconPackLoader
        loader.showIconPackDialog(info as ItemInfo)
    }

    private fun updateButtons() {
        // For example, with label "Mail", the text "Mail" gives false and "Mail2" gives true.
        val changed = headerText.text.toString() != label

        // Each keystroke calls this, so an unchanged state returns early instead of restarting the
        // animations.
        if (nameChanged == changed)
            return

        nameChanged = changed
        if (changed) {
            editButton.isClickable = false
            resetButton.isClickable = true

            // Edit fades out first; then reset fades in while rotating back to 0 degrees.
            editButton.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .setInterpolator(ViewAnimations.linearOutSlowInInterpolator)
                    .withEndAction {
                        resetButton.animate()
                                .setDuration(300)
                                .alpha(1f)
                                .rotation(0f)
                                .setInterpolator(ViewAnimations.fastOutSlowInInterpolator)
                    }
        } else {
            editButton.isClickable = true
            resetButton.isClickable = false

            // Reset fades out spinning to -360 degrees, then edit fades back in.
            resetButton.animate().setDuration(250).alpha(0f).rotation(-360f)
                    .setInterpolator(ViewAnimations.linearOutSlowInInterpolator)
                    .withEndAction {
                        editButton.animate().alpha(1f)
                                .setInterpolator(ViewAnimations.fastOutSlowInInterpolator)
                    }
        }
    }

    override fun onContentReady() {
    }

    override fun onClose() {
        if (labelHintAttached) {
            val newTitle = headerText.text.toString()
            // A rename happens only when the text differs from the current display name.
            if (newTitle != info.displayName) {
                // An empty title or the default label resets the custom name
                RenameItemInfoTask(coreHost, info as ItemInfo,
                        when (newTitle) {
                            "", headerText.hint -> null
                            else -> newTitle
                        })
                // Logged only when a rename task was created.
                coreHost.backupManager2.logEvent("details_rename")
            }

        }

        // The callback and base close wait for the dim view's fade to finish.
        getDragLayout()?.let { ViewAnimations.zoomOut(it) }
        fadeOutDimView().withEndAction {
            model.getCallback()?.invoke(this@DetailsDialog2, contentReady)
            super.onClose()
        }
    }

    /**
     * Re-applies the height cap and the anchor-based position after a layout change, then asks for
     * a new layout pass.
     */
    override fun onLayoutChanged(layout: FavoritesLayout) {
        super.onLayoutChanged(layout)
        (contentContainer as MaxLayout).maxHeight = coreHost.preferenceStore.appConfig
        contentContainer.y = coreHost.preferenceStore.computeContentY(model.getAnchor().y,
                contentContainer.height).toFloat()
        contentContainer.requestLayout()
    }

    /**
     * Places the content relative to the anchor and plays the entrance animation: 80% scale and
     * fully transparent, pivoting on the horizontal centre at the anchor's y.
     */
    override fun onGlobalLayout() {
        super.onGlobalLayout()

        val contentY =
                coreHost.preferenceStore.computeContentY(model.getAnchor().y, contentContainer.height)
        contentContainer.y = contentY.toFloat()

        getDragLayout()?.run {
            scaleX = 0.8f
            scaleY = 0.8f
            alpha = 0f
            pivotX = width / 2f
            pivotY = model.getAnchor().y.toFloat()
            ViewAnimations.scaleUpFadeIn(this)
        }
    }

    /** An option of the dialog was carried out: the dialog closes. */
    fun onActionPerformed() = markContentReady()

    /**
     * The flag is set before dismiss, so the callback fired in onClose receives true.
     */
    fun markContentReady() {
        contentReady = true
        dismiss()
    }
}
