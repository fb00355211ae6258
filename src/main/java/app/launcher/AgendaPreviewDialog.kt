/*
 * Fills an ActionDialog.Builder for the calendar home-events preview. invoke hands the builder to
 * buildDialog, which sets the text, content layout and buttons. It passes this instance to the
 * content binder and to each click handler.
 */
package app.launcher

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

class AgendaPreviewDialog(
    private val helper: IntentHelper,
    private val canToggle: Boolean,
    private val isEnabled: Boolean
) : Function1<ActionDialog.Builder, Unit> {
    override fun invoke(builder: ActionDialog.Builder) {
        buildDialog(builder)
    }

    fun buildDialog(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.pref_calendar_home_events)
        // The message joins the explanation and the launch tip through the concatenation_space
        // format string.
        builder.setMessage(
            helper.context.getString(
                R.string.concatenation_space,
                helper.context.getString(R.string.pref_calendar_home_events_explanation),
                helper.context.getString(R.string.pref_calendar_agenda_launch_tip_long)
            )
        )
        builder.setCheckboxVisible()
        builder.setAutoDismiss(false)

        builder.setContent(R.layout.dialog_content_at_a_glance_preview, DialogContentBinder(this))

        // When toggling is allowed, a positive button appears, labelled by the current state;
        // otherwise a launcher footer is set instead.
        if (canToggle) {
            builder.addPositiveButton(
                if (isEnabled) R.string.button_keep_enabled else R.string.button_enable,
                onClick = PermissionClickHandler(this)
            )
        } else {
            builder.setFooter(helper.launcher.previewFooter)
        }
        // The negative button is added in both cases: an enabled state offers disable, a disabled
        // state offers keep disabled.
        builder.setNegativeButtonRes(
            if (isEnabled) R.string.button_disable else R.string.button_keep_disabled,
            DisableClickHandler(this)
        )
    }
}
