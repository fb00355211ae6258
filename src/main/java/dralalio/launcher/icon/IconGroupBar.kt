package dralalio.launcher.icon

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.SelectionDialog

/**
 * Lets the user pick which group (category) of the icon pack the custom icon screen lists;
 * the first group holds every icon.
 */
internal class IconGroupBar(
    private val component: AppComponent,
    private val screen: SelectCustomIconScreen
) : (SelectionDialog<IconGroup>.Builder) -> Unit {

    override fun invoke(builder: SelectionDialog<IconGroup>.Builder) {
        builder.setTitle(R.string.app_options_edit_icon)
        val shown = screen.shownGroup
        // The shown group is matched by identity, not by equals.
        for (group in screen.groups) {
            builder.addItem(
                selectionType = SelectionDialog.SelectionType.RADIO_BUTTON,
                itemId = group,
                text = group.label,
                imageLoader = null,
                selected = group === shown
            )
        }
        // Radio items close the dialog on click. If nothing was chosen, the shown group stays as
        // it is.
        builder.addSection(actionCallback = { chosen: Collection<IconGroup> ->
            chosen.firstOrNull()?.let { screen.showGroup(it) }
        })
    }
}
