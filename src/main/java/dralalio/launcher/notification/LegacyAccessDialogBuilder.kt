/*
 * Configures a caller-supplied ActionDialog.Builder with a title, a message, a custom layout
 * showing the launcher's icon and name beside a switch, and two buttons. The layout callback gets
 * the sheet, whose context loads the icon and whose coroutine scope runs the delayed switch
 * toggle. Both buttons hand control back to the factory given at construction.
 */
package dralalio.launcher.notification

import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import app.launcher.ContextColors
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.util.SdkVersionFlags
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the legacy notification access dialog.
 */
internal class LegacyAccessDialogBuilder(
    private val factory: NotificationDialogFactory
) : (ActionDialog.Builder) -> Unit {

    /**
     * Creates an Action Dialog with needed specifications.
     */
    override fun invoke(dialog: ActionDialog.Builder) {
        dialog.setTitleRes(R.string.notification_onboarding_button_allow_notification_access)
        dialog.setMessage(R.string.notification_onboarding_legacy_access_message)
        // Fills in the app icon and name, then animates the switch
        dialog.setContent(R.layout.dialog_content_legacy_notification_access) { sheet, view ->
            view.findViewById<ImageView>(R.id.icon_image_view).setImageDrawable(
                if (SdkVersionFlags.isAtLeastOreo) {
                    // From Oreo on, the icon is composed from a solid background color and the
                    // launcher foreground layer.
                    AdaptiveIconDrawable(
                        ColorDrawable(ContextColors.getColor(sheet.context, R.color.niagara_dark_blue)),
                        sheet.context.getDrawable(R.drawable.ic_launcher_foreground)
                    )
                } else {
                    // Older versions lack AdaptiveIconDrawable, so the prebuilt mipmap icon is
                    // used.
                    sheet.context.getDrawable(R.mipmap.ic_launcher)
                }
            )
            view.findViewById<TextView>(R.id.header_text_view).setText(R.string.app_name_untranslated)
            sheet.scope.launch {
                // Ticks the switch after a short pause to show the user what to do
                delay(800)
                view.findViewById<SwitchMaterial>(R.id.compound_button)
                    .isChecked = true
            }
        }
        // The listener gets the sheet and content view, so bindSwitch works with this dialog's
        // switch and the sheet's launcher.
        dialog.setPrimaryAction(R.string.button_okay, listener = { sheet, view ->
            factory.bindSwitch(sheet.launcher, view)
        })
        // Cancel is routed to the factory's dismiss rather than handled here.
        dialog.setCancelButton { _, _ ->
            factory.dismiss()
        }
    }
}
