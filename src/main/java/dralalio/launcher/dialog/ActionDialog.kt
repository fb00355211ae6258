package dralalio.launcher.dialog

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.purchase.PurchaseModel

/**
 * A simple dialog: a title, a message, optional content and icon, and up to two buttons. It is
 * filled by a [Builder] block and shown by an [ActionSheetDialog].
 *
 * @param cancelable whether back (a forced dismiss) may close it
 */
class ActionDialog(
    val context: Context,
    private var cancelable: Boolean,
    fill: Builder.() -> Unit
) : BaseModule() {

    var title: CharSequence? = null
    var message: CharSequence? = null

    /** The message holds links: it is made clickable */
    var showPreview = false

    /** A layout inflated into the content frame, 0 for none */
    @LayoutRes
    var iconRes = 0

    /** Binds the views of the content layout once it is inflated */
    var previewAction: ((ActionSheetDialog, View) -> Unit)? = null

    /** The small icon beside the title */
    var checkboxIcon: Drawable? = null

    /** Whether [checkboxIcon] keeps the theme's tint */
    var isCheckable = true
    /**
     * This is only stored; nothing in this class reads it.
     */
    var largeImage: Drawable? = null

    var positiveText: CharSequence? = null

    /** Shown under the positive button's text */
    var footer: CharSequence? = null

    /** Shown under the positive button */
    var checkboxText: CharSequence? = null

    /** The negative button's text */
    var helpText: CharSequence? = null
    /**
     * The click handlers of the two buttons. null leaves a click with no action of its own.
     */
    var positiveAction: ((ActionSheetDialog, View) -> Unit)? = null
    var negativeAction: ((ActionSheetDialog, View) -> Unit)? = null

    /** Whether a button click closes the dialog */
    var isCancelable2 = true
    /**
     * This is set by setProBadgeVisible, setSecondaryAction and setToggleButton; the last one sets
     * it only while pro is locked.
     */
    var isProBadgeVisible = false

    /** Called when the dialog closes, with `true` when a button was clicked */
    var checkedAction: ((ActionSheetDialog, Boolean) -> Unit)? = null

    /** Called once the sheet is bound and shown */
    var showAction: ((ActionSheetDialog) -> Unit)? = null

    /** Set: [checkboxText] is a third button that runs this (and closes the dialog) */
    var neutralAction: ((ActionSheetDialog, View) -> Unit)? = null
    /**
     * This is set only by setNeutralButton. It turns the text in [checkboxText] into a button, and
     * nothing here clears it.
     */
    var isNeutralButton = false

    /**
     * The setter is private so every change goes through setPositiveButtonEnabled and reaches the
     * listener.
     */
    var positiveButtonEnabled = true
        private set
    /**
     * This is told of each change. While it is null, only the flag changes.
     */
    internal var positiveEnabledListener: ((Boolean) -> Unit)? = null

    /** Enables or disables the positive button, also while the dialog is shown */
    fun setPositiveButtonEnabled(enabled: Boolean) {
        positiveButtonEnabled = enabled
        positiveEnabledListener?.invoke(enabled)
    }

    /**
     * The fill block must run after the property initializers above, which Kotlin runs in textual
     * order. If this block moved above them, the initializers would overwrite what the block set.
     */
    init {
        Builder().fill()
    }

    /**
     * Each call makes a new sheet bound to this same model.
     */
    override fun createModel(host: DialogHost): BaseDialogPresenter<BaseModule> = ActionSheetDialog(host, this)

    /**
     * This returns the current value, which setCancelable in the fill block may have changed from
     * the constructor's.
     */
    override fun isCancelable() = cancelable

    /**
     * An inner class: its setters write straight into this dialog. Many of its functions are other
     * names for the same setter.
     */
    inner class Builder {

        val context: Context get() = this@ActionDialog.context

        /**
         * getText keeps the resource's styling spans.
         */
        private fun str(@StringRes res: Int): CharSequence = context.getText(res)

        fun setTitle(@StringRes titleRes: Int) = setTitle(str(titleRes))

        fun setTitle(title: CharSequence?) {
            this@ActionDialog.title = title
        }

        /**
         * This is another name for setTitle.
         */
        fun setTitleRes(@StringRes titleRes: Int) = setTitle(titleRes)

        /** The title, as a string resource. */
        @get:StringRes
        @set:JvmName("assignTitleRes")
        var titleRes: Int = 0
            set(value) {
                // The getter returns the last value stored here, even after another setTitle has
                // replaced the title.
                field = value
                setTitle(value)
            }

        /** A title of [textSizeSp] sp, bold or not */
        fun setTitle(@StringRes titleRes: Int, textSizeSp: Float, bold: Boolean) {
            val text = SpannableString(str(titleRes))
            // The size is cut to a whole number (16.8f gives 16). The span covers the whole text.
            text.setSpan(AbsoluteSizeSpan(textSizeSp.toInt(), true), 0, text.length, 0)
            if (bold) text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
            setTitle(text)
        }

        fun title(@StringRes titleRes: Int) = setTitle(titleRes)

        /**
         * These set the title, the same as setTitle.
         */
        fun setTexts(title: CharSequence?) = setTitle(title)

        fun setButtonText(@StringRes titleRes: Int) = setTitle(titleRes)

        fun setButtonText(title: CharSequence?) = setTitle(title)

        /** @param links the message holds links to click */
        fun setMessage(message: CharSequence?, links: Boolean = false) {
            this@ActionDialog.message = message
            // Every setMessage call resets the links flag, false unless it is passed.
            showPreview = links
        }

        fun setMessage(@StringRes messageRes: Int) = setMessage(str(messageRes))

        fun setMessageRes(@StringRes messageRes: Int) = setMessage(messageRes)

        fun message(@StringRes messageRes: Int) = setMessage(messageRes)

        /**
         * These set the message.
         */
        fun setSubtitle(@StringRes messageRes: Int) = setMessage(messageRes)

        fun setSubtitle(message: CharSequence?) = setMessage(message)

        fun setSubtext(@StringRes messageRes: Int) = setMessage(messageRes)

        /** Inflates [layoutRes] into the content frame and binds it with [binder] */
        fun setContent(@LayoutRes layoutRes: Int, binder: ((ActionSheetDialog, View) -> Unit)? = null) {
            // The content layout is kept in iconRes. A new call replaces both the layout and the
            // binder, and a null binder clears the old one.
            iconRes = layoutRes
            previewAction = binder
        }

        fun setContentView(@LayoutRes layoutRes: Int, binder: ((ActionSheetDialog, View) -> Unit)? = null) =
            setContent(layoutRes, binder)

        fun setContentLayout(@LayoutRes layoutRes: Int, binder: ((ActionSheetDialog, View) -> Unit)? = null) =
            setContent(layoutRes, binder)

        fun setPreviewLayout(@LayoutRes layoutRes: Int, binder: ((ActionSheetDialog, View) -> Unit)? = null) =
            setContent(layoutRes, binder)

        /**
         * A lambda with a receiver has the same function type as the two-argument one, so it
         * passes through unchanged.
         */
        fun content(@LayoutRes layoutRes: Int, binder: (ActionSheetDialog.(View) -> Unit)? = null) =
            setContent(layoutRes, binder)

        /** @param tinted whether the icon keeps the theme's tint */
        /** @param solarIcon whether the icon keeps the theme's tint */
        fun setIcon(icon: Drawable?, solarIcon: Boolean = true) {
            checkboxIcon = icon
            isCheckable = solarIcon
        }

        /** Whether the icon keeps the theme's tint */
        fun setCheckable(checkable: Boolean) {
            isCheckable = checkable
        }

        /**
         * This uses the context of the dialog being built.
         */
        fun setIconRes(@DrawableRes iconRes: Int, tinted: Boolean = true) = setIcon(context.getDrawable(iconRes), tinted)

        fun setLargeImage(image: Drawable?) {
            largeImage = image
        }

        fun setFooter(footer: CharSequence?) {
            this@ActionDialog.footer = footer
        }

        fun setFooter(@StringRes footerRes: Int) = setFooter(str(footerRes))

        fun setFooterText(@StringRes footerRes: Int) = setFooter(footerRes)

        fun setPositiveButton(text: CharSequence?, action: ((ActionSheetDialog, View) -> Unit)? = null) {
            // The text and the action are both replaced. Leaving the action out clears an earlier
            // one.
            positiveText = text
            positiveAction = action
        }

        fun setPositiveButton(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(str(text), action)

        fun setPositiveAction(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(text, action)

        fun setPrimaryAction(@StringRes text: Int, listener: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(text, listener)

        fun setPrimaryButton(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(text, action)

        fun addPrimaryButton(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(text, action)

        fun addPositiveButton(@StringRes text: Int, onClick: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(text, onClick)

        fun addButton(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(text, action)

        fun positiveButton(@StringRes text: Int, click: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(text, click)

        fun primaryAction(@StringRes text: Int, handler: ((ActionSheetDialog, View) -> Unit)? = null) =
            setPositiveButton(text, handler)

        /** Sets the text under the positive button */
        fun setButtonSubtext(subtext: CharSequence?) {
            // This shares its field with setNeutralButton. After setNeutralButton, this replaces
            // the button's text, and the text stays a button.
            checkboxText = subtext
        }

        fun setNegativeButton(text: CharSequence?, action: ((ActionSheetDialog, View) -> Unit)? = null) {
            helpText = text
            negativeAction = action
        }

        /**
         * The string is resolved in setNegativeButtonRes.
         */
        fun setNegativeButton(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setNegativeButtonRes(text, action)

        fun addNegativeButton(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setNegativeButton(text, action)

        fun setNegativeButtonRes(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setNegativeButton(str(text), action)

        fun setNegativeAction(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setNegativeButtonRes(text, action)

        /**
         * Without a text, this is the "cancel" button.
         */
        fun negativeButton(@StringRes text: Int = R.string.button_cancel, click: ((ActionSheetDialog, View) -> Unit)? = null) =
            setNegativeButtonRes(text, click)

        /** A "cancel" button */
        fun setCancelButton(action: ((ActionSheetDialog, View) -> Unit)? = null) =
            setNegativeButtonRes(R.string.button_cancel, action)

        fun setAlternateAction(action: ((ActionSheetDialog, View) -> Unit)?) = setCancelButton(action)

        /** Shows the "cancel" button beside the positive one. */
        fun show() = setCancelButton()

        fun setCheckedAction(action: ((ActionSheetDialog, Boolean) -> Unit)? = null) {
            checkedAction = action
        }

        fun setDismissAction(action: ((ActionSheetDialog, Boolean) -> Unit)? = null) = setCheckedAction(action)

        fun onDismiss(action: ((ActionSheetDialog, Boolean) -> Unit)?) = setCheckedAction(action)

        /** Whether back may close the dialog */
        fun setCancelable(cancelable: Boolean = true) {
            // This overrides the constructor's value, which isCancelable reads.
            this@ActionDialog.cancelable = cancelable
        }

        fun setDismissible(cancelable: Boolean = true) = setCancelable(cancelable)

        /** Whether a button click closes the dialog */
        fun setAutoDismiss(dismiss: Boolean) {
            isCancelable2 = dismiss
        }

        /** Whether a button click closes the dialog (the pro upsell stays while the purchase runs). */
        fun setOnDismiss(allowAfterDestruction: Boolean = true) = setAutoDismiss(allowAfterDestruction)

        fun setProBadgeVisible(visible: Boolean) {
            isProBadgeVisible = visible
        }

        /** Marks the dialog as the switch of a pro feature: the pro badge is shown */
        fun setCheckable() = setProBadgeVisible(true)

        /**
         * This does the same as setCheckable().
         */
        fun setCheckboxVisible() = setProBadgeVisible(true)

        /**
         * The enable/disable buttons of a pro feature (see [setToggleButton]).
         *
         * @param onShow called once the dialog is shown
         */
        fun setCheckbox(
            purchaseManager: PurchaseModel,
            checked: Boolean,
            onShow: ((ActionSheetDialog) -> Unit)? = null,
            listener: ((ActionSheetDialog, Boolean) -> Unit)? = null
        ) {
            // The order does not matter, because setToggleButton leaves [showAction] alone.
            showAction = onShow
            setToggleButton(purchaseManager, checked, listener)
        }

        /** A third button, shown under the positive one */
        fun setNeutralButton(@StringRes text: Int, action: ((ActionSheetDialog, View) -> Unit)? = null) {
            // This overwrites any text set by setButtonSubtext, since both use [checkboxText].
            checkboxText = str(text)
            neutralAction = action
            isNeutralButton = true
        }

        /** The positive button offers the pro upgrade; the pro badge is shown */
        fun setSecondaryAction(purchaseManager: PurchaseModel?) {
            // Without a purchase model, the positive button, its footer and the badge are all
            // cleared. The negative button is kept.
            if (purchaseManager == null) {
                isProBadgeVisible = false
                positiveText = null
                positiveAction = null
                footer = null
                return
            }
            val promo = purchaseManager.getPromoButton(false, PurchaseEntryPoint.FEATURE_PREVIEW)
            isProBadgeVisible = true
            // The promo's title becomes the button's text, and its subtitle becomes the line under
            // it.
            positiveText = promo.title
            this@ActionDialog.footer = promo.subtitle
            positiveAction = DismissingClick(promo)
        }

        fun updateWarningState(purchaseManager: PurchaseModel?) = setSecondaryAction(purchaseManager)

        fun setPurchaseManager(purchaseManager: PurchaseModel?) = setSecondaryAction(purchaseManager)

        /**
         * Two buttons that switch a pro feature: "enable"/"keep enabled" and "disable"/"keep disabled".
         * Enabling needs pro; without it the positive button offers the upgrade.
         *
         * @param listener called with the new state
         */
        fun setToggleButton(
            purchaseManager: PurchaseModel,
            enabled: Boolean,
            listener: ((ActionSheetDialog, Boolean) -> Unit)?
        ) {
            val promo = purchaseManager.getPromoButton(false, PurchaseEntryPoint.FEATURE_PREVIEW)
            // The badge shows only while the purchase state is not unlocked.
            val locked = !purchaseManager.getPurchaseState().isUnlocked()
            isProBadgeVisible = locked
            // The labels follow the current state. When enabled, the buttons read "keep enabled" /
            // "disable"; when disabled, "enable" / "keep disabled".
            positiveText = str(if (enabled) R.string.button_keep_enabled else R.string.button_enable)
            // [promo] was fetched above, even when unlocked. The click opens it from the sheet's
            // container.
            positiveAction = PurchaseClickLambda(locked, purchaseManager, listener) { sheet ->
                promo.onClick(sheet.sheetContainer)
            }
            helpText = str(if (enabled) R.string.button_disable else R.string.button_keep_disabled)
            // The negative button always reports false to the listener, whatever the purchase
            // state.
            negativeAction = FreeItemClick(false, listener) { sheet -> listener?.invoke(sheet, false) }
        }

        /** The "disable" / "keep disabled" button of a feature that needs no pro. */
        fun setToggleButton(enabled: Boolean, listener: ((ActionSheetDialog, Boolean) -> Unit)?) {
            // The positive button is left as it was.
            helpText = str(if (enabled) R.string.button_disable else R.string.button_keep_disabled)
            negativeAction = FreeItemClick(false, listener) { sheet -> listener?.invoke(sheet, false) }
        }
        /**
         * These are other names for the pro setToggleButton.
         */
        fun addAction(
            purchaseManager: PurchaseModel,
            isSelected: Boolean,
            action: ((ActionSheetDialog, Boolean) -> Unit)?
        ) = setToggleButton(purchaseManager, isSelected, action)

        fun primaryAction(
            purchaseManager: PurchaseModel,
            enabled: Boolean,
            listener: ((ActionSheetDialog, Boolean) -> Unit)?
        ) = setToggleButton(purchaseManager, enabled, listener)

    }
}
