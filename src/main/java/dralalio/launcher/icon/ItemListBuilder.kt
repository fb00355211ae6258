/*
 * Fills a SelectionDialog builder with one row per factory item, plus a section callback that acts
 * on the chosen rows. A non-null factory target changes the title and preselects nothing, and the
 * callback either opens the pack dialog or applies the choice.
 */
package dralalio.launcher.icon

import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog

internal class ItemListBuilder(val factory: IconPackDialogFactory) :
    (SelectionDialog<IconPackInfo>.Builder) -> Unit {

    override fun invoke(builder: SelectionDialog<IconPackInfo>.Builder) {
        builder.setTitle(
            R.string.app_options_edit_icon
                .takeIf { factory.target != null } ?: R.string.pref_icon_pack)

        for (info in factory.items) {
            builder.addItem(
                selectionType = SelectionDialog.SelectionType
                    .RADIO_BUTTON
                    .takeIf { info.packageName != "~more~" }
                    ?: SelectionDialog.SelectionType.NO_INDICATOR,
                itemId = info,
                text = info.label.orEmpty(),
                imageLoader = { with(factory) { info.loadDrawable() } },
                selected = factory.target == null && info.packageName == factory.defaultPackage
            )
        }

        builder.addSection(
            actionCallback = { collection: Collection<IconPackInfo> ->
                // The "more" entry takes precedence; otherwise exactly one entry must be chosen
                val info = collection.firstOrNull { it.packageName == "~more~" }
                    ?: run {
                        // With a target set, an empty selection exits without applying anything;
                        // otherwise require throws unless exactly one row was chosen.
                        if (factory.target != null && collection.isEmpty()) {
                            return@addSection
                        }
                        require(collection.size == 1)
                        collection.single()
                    }

                if (info.packageName == "~none~" && factory.defaultPackage == "~none~") {
                    return@addSection
                }

                if (info.isProOnly && factory.defaultPackage != "~dots~" &&
                    (!factory.host.purchaseManager.getPurchaseState().enabled || factory.target == null)
                ) {
                    factory.showIconPackDialog(info, factory.target)
                    return@addSection
                }
                factory.applyIconSelection(info, factory.target)
            }
        )
    }

}
