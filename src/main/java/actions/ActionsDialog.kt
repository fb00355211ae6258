/*
 * Shows a popup for a launcher item that lists its actions and notifications and offers an inline
 * quick-reply box. The constructor takes views from the activity's reply dialog, registers
 * observers on the model's live data, and adds listeners to views, the drag frame and the
 * notification controller. onClose removes them again, then fades the root view out before
 * detaching the list adapter. Layout passes of contentContainer2 drive placement: the first pass
 * runs an entrance animation from model.point, and later passes move the container to its new y.
 * Reply text flows from editText through sendReply to the current QuickReplyAction, and
 * draftHolder keeps unsent text while the reply box is hidden.
 */
package actions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.ItemTouchHelper

import app.launcher.ActionsDialogModel
import app.launcher.AnimatorStarter
import app.launcher.FavoritesLayout
import app.launcher.FeatureFlags
import app.launcher.ItemSpacingDecoration
import app.launcher.PackageUser
import app.launcher.ThemingManager
import dralalio.launcher.R
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogDismissView
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.QuickReplyAction
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtil

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ActionsDialog(host: DialogHost, model: ActionsDialogModel) :
    BaseDialogPresenter<ActionsDialogModel>(host, model),
    ElasticDragDismissFrameLayout.DragListener,
    View.OnLayoutChangeListener, TextWatcher,
    NotificationManager.NotificationManagerListener {
    /**
     * The cast throws ClassCastException unless the host is a HomeActivity, and every view below
     * is looked up once, at construction.
     */
    private val activity = host as HomeActivity
    private val rootView = activity.getReplyDialog().rootView
    private val contentContainer2 = activity.getReplyDialog().contentContainer2
    private val contentContainer = activity.getReplyDialog().contentContainer
    private val dismissFrame = rootView.findViewById<ElasticDragDismissFrameLayout>(R.id.elastic_drag_layout)
    private val headerText = rootView.findViewById<TextView>(R.id.header_text_view)
    private val actionList = activity.getReplyDialog().actionList
    private val divider = activity.getReplyDialog().divider
    private val dismissButton = rootView.findViewById<View>(R.id.edit_view)
    private val actionButton = rootView.findViewById<View>(R.id.clear_all_view)
    private val replyBox = rootView.findViewById<View>(R.id.reply_box)
    private val replyGroup = rootView.findViewById<View>(R.id.reply_group)
    private val sendButton = rootView.findViewById<AppCompatImageView>(R.id.reply_button_send)
    private val editText = activity.getReplyDialog().editText
    private val dismissView = rootView.findViewById<DialogDismissView>(R.id.dismiss_view)
    /**
     * Holds the reply draft: updateReply records it when the box hides and restores
     * lastNotification's message when it shows, and sendReply clears it.
     */
    private val draftHolder = coreHost.toolbarController

    /**
     * hasEntered makes the entrance animation run on the first layout pass only; animating is true
     * from the entrance start until its end, and while it is set, later y changes are applied
     * without animation.
     */
    private var hasEntered = false
    private var animating = false

    /**
     * These lambdas are kept in fields because observeForever needs the same instance passed to
     * removeObserver in onClose.
     */
    private val clearAllListener = { visible: Boolean -> setActionButtonVisible(visible) }
    private val notificationListener = { item: QuickReplyAction? -> updateReply(item) }

    private val itemTouchHelper: ItemTouchHelper

    init {
        // Sizes contentContainer before the first layout pass.
        onLayoutChanged(coreHost.favoritesLayout)

        dismissFrame.addListener(this)
        model.notificationLiveData.observeForever(notificationListener)

        val args = model.args

        // The edit button is shown only for itemType 2 or 0, and only when
        // FeatureFlags.isAtLeastNougat() is false.
        if ((args.itemType == 2 ||
                    args.itemType == 0) &&
            !FeatureFlags.isAtLeastNougat()) {
            dismissButton.visibility = View.VISIBLE
            dismissButton.setOnClickListener(EditViewClickListener(this, args, model))
        } else {
            dismissButton.visibility = View.GONE
        }

        rootView.visibility = View.VISIBLE
        headerText.text = args.title
        actionList.requestLayout()
        // Kept invisible until the entrance animator starts, so the content is not drawn at its
        // unpositioned location.
        contentContainer2.visibility = View.INVISIBLE

        // This listener drives all positioning; see onLayoutChange.
        contentContainer2.addOnLayoutChangeListener(this)

        actionList.adapter = model.actionsModel
        // The spacing decoration also serves as the ItemTouchHelper callback; the helper is kept
        // so onClose can detach it.
        val callback = ItemSpacingDecoration(0, 0, model.actionsModel)
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(actionList)
        itemTouchHelper = helper

        actionButton.setOnClickListener(ClearAllClickListener(model))
        // The IME send action goes through the same path as the send button, and returning true
        // consumes the event.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendReply(editText.text)
                true
            } else {
                false
            }
        }
        sendButton.setOnClickListener { sendReply(editText.text) }
        dismissView.setOnClickListener { dismiss() }

        if (SdkVersionFlags.isAtLeastPie) {
            // The divider is selected whenever the list is scrolled away from its top, because
            // canScrollVertically(-1) is then true.
            actionList.setOnScrollChangeListener { _, _, _, _, _ ->
                divider.isSelected = actionList.canScrollVertically(-1)
            }
        }

        model.expandableLiveData.observeForever(clearAllListener)

        coreHost.notificationController.addListener(this)

        // While the scope runs, BLOCK makes the list ask its parents not to intercept its touches,
        // ALLOW lifts that request, and other modes are ignored.
        coroutineScope.launch {
            coreHost.launcherComponent.interceptionModes.collect { mode ->
                when (mode) {
                    TouchInterceptionMode.BLOCK_TOUCH_INTERCEPTION -> actionList.requestDisallowInterceptTouchEvent(true)
                    TouchInterceptionMode.ALLOW_TOUCH_INTERCEPTION -> actionList.requestDisallowInterceptTouchEvent(false)
                    else -> {}
                }
            }
        }
    }

    private fun sendReply(sequence: CharSequence?) {
        // Null or empty text sends nothing. After a send, the field and the stored draft are both
        // cleared.
        sequence ?: return
        if (sequence.isEmpty()) {
            return
        }
        model.notificationLiveData.value?.sendReply(coreHost, sequence)
        editText.setText("")
        draftHolder.clear()
    }

    private fun setActionButtonVisible(visible: Boolean) {
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun updateReply(item: QuickReplyAction?) {
        // Work is done only when the box switches between hidden and shown. For example, a
        // non-null item while the box is already visible returns here without updating the hint or
        // the draft.
        if ((replyGroup.visibility == View.VISIBLE) == (item != null)) {
            return
        }
        replyGroup.visibility = if (item != null) View.VISIBLE else View.GONE
        if (item == null) {
            // Hides the keyboard and saves the typed text as a draft before clearing it. The
            // watcher is removed after the clear, so the clear still disables the send button
            // through onTextChanged.
            host.inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
            draftHolder.recordNotification(model, editText.text.toString())
            editText.setText("")
            editText.removeTextChangedListener(this)
            return
        }
        val notification = item.notification
        val action = item.action
        // The outline uses the stroke width rounded to whole pixels and the notification's state
        // colour for a dark or light wallpaper.
        val isDark = ThemingManager.isWallpaperDarkBackgroundOf(activity)
        ViewUtil.setBackgroundTint(
            replyBox,
            PixelUtil.round(rootView.resources.getDimension(R.dimen.notification_reply_edit_text_stroke_width)),
            notification.contentState(isDark)
        )
        // Restores any saved draft; send starts enabled only when the draft is non-empty.
        val text: CharSequence = draftHolder.lastNotification?.message ?: ""
        editText.setText(text)
        editText.hint = action.title
        setSendEnabled(text.isNotEmpty())
        // Focus and the soft keyboard are requested only in the expanded state, with the caret
        // placed at the end of the text.
        if (model.isExpanded()) {
            editText.onFocusChangeListener = ReplyFocusChangeListener
            editText.visibility = View.VISIBLE
            editText.requestFocus()

            host.inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            editText.setSelection(editText.text.length)
        }
        // The watcher is added after setText, so restoring the draft does not pass through
        // onTextChanged; setSendEnabled was called directly instead.
        editText.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable?) {}
    override fun onContentReady() {
    }

    override fun onDrag(elasticOffsetX: Float, elasticOffsetY: Float, rawOffsetX: Float, rawOffsetY: Float) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onClose() {
        // Clearing the reply first records the draft and hides the keyboard while the views are
        // still attached.
        if (model.notificationLiveData.value != null) {
            updateReply(null)
        }
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = 100L
        rootView.startAnimation(animation)
        // The listener is set before the first animation frame, so onAnimationEnd still fires. The
        // adapter and touch helper are detached only after the 100 ms fade, so the rows stay
        // visible while it runs.
        animation.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                rootView.visibility = View.INVISIBLE
                itemTouchHelper.attachToRecyclerView(null)
                actionList.adapter = null
                actionList.recycledViewPool.clear()
            }

        })
        animation.start()

        // Undoes each registration made in init, so a closed dialog gets no more callbacks.
        contentContainer2.removeOnLayoutChangeListener(this)
        dismissButton.setOnClickListener(null)
        actionButton.setOnClickListener(null)
        sendButton.setOnClickListener(null)
        dismissFrame.removeListener(this)
        editText.setOnEditorActionListener(null)
        dismissView.setOnClickListener(null)
        model.expandableLiveData.removeObserver(clearAllListener)
        model.notificationLiveData.removeObserver(notificationListener)

        coreHost.notificationController.removeListener(this)
        if (SdkVersionFlags.isAtLeastPie) {
            actionList.setOnScrollChangeListener(null)
        }
        super.onClose()
    }

    override fun onChanged(user: PackageUser, fullRefresh: Boolean) {
        // Refreshes only when the changed user equals the dialog's container.
        if (user == model.args.container) {
            model.onNotificationsChanged(true)
        }
    }

    override fun onSessionChanged(session: MediaSessionTracker.ActiveSession?) {}

    fun setReplyText(sequence: CharSequence) {
        editText.setText(sequence)
        // Puts the caret at the end of the new text.
        editText.setSelection(sequence.length)
    }

    /** The list of the dialog's actions and notifications. */
    fun getList(): androidx.recyclerview.widget.RecyclerView = actionList

    /**
     * Null becomes empty text.
     */
    fun setInputText(sequence: CharSequence?) = setReplyText(sequence ?: "")

    private fun setSendEnabled(enabled: Boolean) {
        // Theme colours: the primary colour when enabled and the secondary colour when disabled.
        val color = editText.context.tint(
            if (enabled) {
                R.attr.onBackgroundColor
            } else {
                R.attr.onBackgroundSecondaryColor
            }
        )
        ViewUtil.setImageTint(sendButton, color)
        sendButton.isEnabled = enabled
    }

    override fun onLayoutChanged(layout: FavoritesLayout) {
        // The height comes from coreHost.favoritesLayout's clamped height.
        val height = coreHost.favoritesLayout.computeClampedHeight()
        val params = contentContainer.layoutParams as FrameLayout.LayoutParams
        params.height = height
        contentContainer.layoutParams = params
        actionList.requestLayout()
    }

    override fun onDismissed() {
        dismiss()
        // Dismiss is disabled after the call, so later drag releases do not dismiss again.
        dismissFrame.setDismissEnabled(false)
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        rootView.visibility = View.VISIBLE

        val pos = IntArray(2)
        // Subtracting the root's screen location makes model.point relative to rootView. For
        // example, a point at y 900 with the root at y 100 gives 800, which computeCellY turns
        // into the container's y along with contentContainer2's height.
        val item = model.point
        rootView.getLocationOnScreen(pos)
        val height = coreHost.favoritesLayout.computeCellY(item.y - pos[1], contentContainer2.height)

        if (!hasEntered) {
            // First pass: place the container, then slide in from the touch point. The animator is
            // posted so it starts after this layout pass has finished.
            contentContainer.y = height.toFloat()
            hasEntered = true

            val animation =
                ViewAnimations.fadeInSlideUp(rootView, item.x - pos[0], item.y - pos[1])
            animation.duration = 300L
            animation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationEnd(animation: Animator?) {
                    animating = false
                    if (model.isExpanded())
                        editText.requestFocus()
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {
                    // The content becomes visible only when the animator actually starts.
                    contentContainer2.visibility = View.VISIBLE
                    animating = true
                }
            })
            // Start the animator on the next main loop pass
            Handler().post(AnimatorStarter(animation))
        } else {
            // Later passes make the content visible and move contentContainer to the new y. During
            // the entrance the move is immediate; otherwise it is animated and ends by focusing
            // the field if the dialog is expanded.
            contentContainer2.visibility = View.VISIBLE
            val destY = height.toFloat()
            if (destY != contentContainer2.y) {
                if (animating) {
                    contentContainer.y = destY
                } else {
                    contentContainer.animate()
                        .y(destY)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator?) {
                                if (model.isExpanded())
                                    editText.requestFocus()
                            }
                        })
                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Any non-empty text enables send; null or empty text disables it.
        setSendEnabled(!s.isNullOrEmpty())
    }
}
