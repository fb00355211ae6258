package actions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.launcher.ActionsDialogModel
import app.launcher.ActivityEventHub
import app.launcher.StatusBarAction
import app.launcher.getAttributeColor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import app.launcher.AppEntry

/** Whether the notification list may take over the touches of its parents */
enum class TouchInterceptionMode {
    BLOCK_TOUCH_INTERCEPTION,
    ALLOW_TOUCH_INTERCEPTION
}

/** The home's requests to let the lists keep their touches (StatusBarAction.DISALLOW_INTERCEPT_*), as modes. */
internal val ActivityEventHub.interceptionModes: Flow<TouchInterceptionMode>
    get() = statusBarActions.mapNotNull {
        // Only the two DISALLOW_INTERCEPT actions become modes. Every other status bar action maps
        // to null and is dropped, so the flow emits only on those two.
        when (it) {
            StatusBarAction.DISALLOW_INTERCEPT_ON -> TouchInterceptionMode.BLOCK_TOUCH_INTERCEPTION
            StatusBarAction.DISALLOW_INTERCEPT_OFF -> TouchInterceptionMode.ALLOW_TOUCH_INTERCEPTION
            else -> null
        }
    }

/** The color of the theme attribute [attr]. */
internal fun Context.tint(attr: Int): Int = getAttributeColor(this, attr)

/**
 * Math.round rounds halves upward: round(2.5f) is 3 and round(-2.5f) is -2.
 */
object PixelUtil {
    /** [px] rounded to whole pixels */
    fun round(px: Float): Int = Math.round(px)
}

/** "Clear all": dismisses every notification of the dialog's app */
internal class ClearAllClickListener(private val model: ActionsDialogModel) : View.OnClickListener {
    override fun onClick(v: View) {
        model.dismissAllNotifications()
    }
}

/** "Edit": closes the dialog and opens the options of its app */
internal class EditViewClickListener(
    private val dialog: ActionsDialog,
    private val args: AppEntry,
    private val model: ActionsDialogModel
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        model.context.appOptions.open(args)
    }
}

/** Hides the keyboard when the reply field loses the focus */
internal object ReplyFocusChangeListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Only losing the focus hides the keyboard. Gaining it leaves the keyboard as it is.
        if (!hasFocus) {
            val inputMethodManager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The field's window token names the window whose keyboard is hidden. Flags 0 sets no
            // condition on hiding.
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }
}
