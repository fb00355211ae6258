/*
 * Builds the action dialog for adding a custom font. It sets a title, a dismissible flag and a
 * summary message that ends in a learn-more link. If purchases are unlocked, a button asks the
 * activity host to open a system file picker; otherwise the dialog shows a purchase warning. Both
 * cancelling and unchecking hand control back to the font manager through onFontOptionSelected.
 */
package dralalio.launcher.text

import android.content.Intent
import android.text.SpannableStringBuilder
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.LinkOpener
import java.lang.ref.WeakReference

/**
 * The activity is held only weakly, so once it has been collected get() returns null and the safe
 * call skips the picker launch.
 */
private object FilePickLauncher: (WeakReference<BaseActivity>) -> Unit {
    override
    fun invoke(reference: WeakReference<BaseActivity>) {
        val activity = reference.get()
        // 5404 is the request code under which the picked font file comes back
        activity?.startActivityForResult(
            Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"),
            5404
        )
    }
}

internal class CustomFontSetup (
    private val fontManager: FontManager,
    private val launcherComponent: AppComponent
): (ActionDialog.Builder) -> Unit {
    override
    fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.font_add_custom_font)
        builder.setDismissible()
        // A spannable builder is used so the link appended below can carry its own span next to
        // the plain summary text.
        val message = SpannableStringBuilder()
        message.append(fontManager.contextAccessor.getString(R.string.font_add_custom_font_summary))
        message.append(' ')
        LinkOpener.appendLearnMoreLink(fontManager.contextAccessor, message, "https://help.example/article/79-custom-fonts")
        builder.setMessage(message, true)
        // The pick button is added only in the unlocked state; a locked state gets the launcher
        // component's purchase warning instead.
        if (fontManager.purchaseManager.getPurchaseState().isUnlocked()) {
            builder.addButton(R.string.font_add_custom_font_button) { _, _ ->
                fontManager.activityHost.runOnActivity(FilePickLauncher)
            }
        } else {
            builder.updateWarningState(launcherComponent.purchaseManager)
        }
        builder.setCancelButton { _, _ ->
            fontManager.onFontOptionSelected(launcherComponent)
        }
        // Only unchecking reruns the option selection; checking the action does nothing here.
        builder.setCheckedAction { _, checked ->
            if (!checked) {
                fontManager.onFontOptionSelected(launcherComponent)
            }
        }
    }
}
