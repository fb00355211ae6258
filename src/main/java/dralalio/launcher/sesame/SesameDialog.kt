/*
 * Configures an action dialog builder for the Sesame integration prompt, choosing message and
 * buttons from flags fixed at construction. The main split is whether the integration reports edge
 * support, which decides between a rich message with link and a plain explanation. Buttons either
 * call applyIntegrationState with the weak preference reference or set a decline or dismissal flag
 * on the integration.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.text.SpannableStringBuilder
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.util.LinkOpener
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import java.lang.ref.WeakReference

// Fills the dialog that offers to turn the Sesame integration on or off.
internal class SesameDialog(
    private val integration: SesameIntegration,
    private val context: Context,
    private val hasPermission: Boolean,
    private val searchGestureEnabled: Boolean,
    private val isEnabled: Boolean,
    private val dialogReference: WeakReference<TwoStatePreference>,
) : (ActionDialog.Builder) -> Unit {

    override fun invoke(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.pref_sesame_integration)
        builder.setDismissible()
        builder.setLargeImage(context.getDrawable(R.drawable.sesame_x_niagara))
        // Without edge support only the plain explanation and a learn-more link button are set.
        if (integration.isEdgeSupported) {
            val text = context.getText(R.string.sesame_integration_explanation)
            val message = SpannableStringBuilder()
            message.append(text)
            message.append('\n')
            LinkOpener.appendLink(context, message, "https://help.app.example/article/20-sesame-integration")
            // Both the permission and the enabled search gesture are required; if either is false
            // the message stays explanation plus link.
            if (hasPermission && searchGestureEnabled) {
                message.append('\n')
                message.append(context.getText(R.string.sesame_integration_permission))
                message.append(' ')
                message.append(
                    context.getString(
                        R.string.sesame_integration_search_gesture_enabled,
                        context.getString(R.string.pref_search_gesture),
                    ),
                )
            }
            builder.setMessage(message, true)
            // Only permission holders get a positive button, which keeps an enabled state or turns
            // the integration on; others get the purchase manager as a secondary action.
            if (hasPermission) {
                if (isEnabled) {
                    builder.setPositiveButton(R.string.button_keep_enabled)
                } else {
                    builder.setPositiveButton(R.string.button_enable, action = { _, _ ->
                        integration.applyIntegrationState(true, dialogReference)
                    })
                }
            } else {
                builder.setSecondaryAction(integration.purchaseManager)
            }
        } else {
            builder.setMessage(R.string.sesame_integration_explanation)
            builder.setPositiveButton(R.string.button_learn_more, action = { _, _ ->
                LinkOpener.openUrl(context, "https://help.app.example/article/20-sesame-integration", null)
            })
        }
        // This negative button is set in both branches above; when already enabled it turns the
        // integration off.
        if (isEnabled) {
            builder.setNegativeButtonRes(R.string.button_disable) { _, _ ->
                integration.applyIntegrationState(false, dialogReference)
            }
        } else {
            // Keeping it disabled records a different flag depending on permission, each set
            // before its matching callback runs.
            builder.setNegativeButtonRes(R.string.button_keep_disabled) { _, _ ->
                if (hasPermission) {
                    integration.integrationDeclined = true
                    integration.onIntegrationDeclined()
                } else {
                    integration.promotionDismissed = true
                    integration.onPromotionDismissed()
                }
            }
        }
    }
}
