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
    private val iconView = getContentContainer().findViewById<ImageView>(R.id.icon_image_view)
    private val headerText = getContentContainer().findViewById<EditText>(R.id.header_text_view)
    private val editButton = getContentContainer().findViewById<View>(R.id.info_button)
    private val resetButton = getContentContainer().findViewById<View>(R.id.restore_button)
    private val info = dialog.getItem()
    private var label = ""
    private var contentReady = false
    private var labelHintAttached = false
    private var nameChanged = false

    init {
        getDialogRoot().findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = DetailsAdapter(controller, this@DetailsDialog2, dialog, false)
            layoutManager = LinearLayoutManager(context)
        }
        getDialogRoot().findViewById<RecyclerView>(R.id.recycler_view_2).apply {
            adapter = DetailsAdapter(controller, this@DetailsDialog2, dialog, true)
            layoutManager = LinearLayoutManager(context)
        }
        getDialogRoot().visibility = View.VISIBLE
        getContentContainer().visibility = View.VISIBLE

        (getContentContainer() as MaxLayout).maxHeight = controller.preferenceStore.appConfig

        val mutable = info.isDeletable()
        iconView.setImageDrawable(info.icon)
        if (!info.isIconLoaded) {
            host.launch {
                iconView.setImageDrawable(info.loadIcon(host, mutable))
            }
        }
        if (mutable) {
            iconView.setOnClickListener { editIcon() }
        }
        val canEdit = info is AppShortcut
        editButton.visibility = if (canEdit) View.VISIBLE else View.INVISIBLE
        if (canEdit) {
            editButton.setOnClickListener { view ->
                (info as ItemInfo).onBoundsChanged(controller, view.screenBounds,
                        ViewAnimations.makeClipRevealOptions(view))
            }
        }
        getContentContainer().addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val contentHeight = getContentContainer().height
            val contentY = controller.preferenceStore.computeContentY(dialog.getAnchor().y, contentHeight)
            getContentContainer().y = contentY.toFloat()
        }

        headerText.setText(info.displayName)
        headerText.typeface = controller.toolbarController.getIconPackLoader()
                .typefaceFor(textOnly = true, preferWorkProfile = true)
        headerText.isClickable = mutable
        headerText.isFocusable = mutable
        headerText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        headerText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                ensureLabelHint()
            } else {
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
            headerText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) headerText.clearFocus()
                false
            }
            resetButton.setOnClickListener {
                headerText.setText(label)
                headerText.clearFocus()
            }

            // Load the default label in the background and show it as the hint
            val item = model.getItem()
            coroutineScope.launch {
                label = withContext(Dispatchers.IO) {
                    RenameItemInfoTask.getLabel(controller, item)
                }
                headerText.hint = label
                updateButtons()
            }
        }
    }

    private fun editIcon() {
        controller.preferences.logEvent("details_edit_icon")
        val loader = controller.iconPackLoader
        loader.showIconPackDialog(info as ItemInfo)
    }

    private fun updateButtons() {
        val changed = headerText.text.toString() != label

        if (nameChanged == changed)
            return

        nameChanged = changed
        if (changed) {
            editButton.isClickable = false
            resetButton.isClickable = true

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
            if (newTitle != info.displayName) {
                // An empty title or the default label resets the custom name
                RenameItemInfoTask(controller, info as ItemInfo,
                        when (newTitle) {
                            "", headerText.hint -> null
                            else -> newTitle
                        })
                controller.preferences.logEvent("details_rename")
            }

        }

        getDragLayout()?.let { ViewAnimations.zoomOut(it) }
        fadeOutDimView().withEndAction {
            model.getCallback()?.invoke(this@DetailsDialog2, contentReady)
            super.onClose()
        }
    }

    override fun onLayoutChanged(layout: FavoritesLayout) {
        super.onLayoutChanged(layout)
        (getContentContainer() as MaxLayout).maxHeight = controller.preferenceStore.appConfig
        getContentContainer().y = controller.preferenceStore.computeContentY(model.getAnchor().y,
                getContentContainer().height).toFloat()
        getContentContainer().requestLayout()
    }

    override fun onGlobalLayout() {
        super.onGlobalLayout()

        val contentY =
                controller.preferenceStore.computeContentY(model.getAnchor().y, getContentContainer().height)
        getContentContainer().y = contentY.toFloat()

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

    fun markContentReady() {
        contentReady = true
        dismiss()
    }
}
