package dralalio.launcher.icon

import app.launcher.ItemInfo
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import kotlin.jvm.internal.Lambda

/**
 * Keeps the factory, preview pack, pack info and nullable item so the binder and actions built
 * below can reach them through this one-argument function object.
 */
internal class DialogSetupFunction(
    val factory: IconPackDialogFactory,
    val previewDotsIconPack: DotsIconPack,
    val iconPackInfo: IconPackInfo,
    val item: ItemInfo?
) : Lambda<Unit>(1), (ActionDialog.Builder) -> Unit {

    override fun invoke(builder: ActionDialog.Builder) {
        buildDialog(builder)
    }

    fun buildDialog(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.icon_pack_dots)
        builder.setCancelable()
        // PreviewDotsBinder receives this instance, so it sees the same four fields.
        builder.setContent(R.layout.dialog_content_dots_icon_pack, PreviewDotsBinder(this))
        builder.setFooter(R.string.icon_pack_dots_summary)
        // Offer "apply" only when the entry can be pinned; otherwise show the entry's secondary action
        if (factory.host.purchaseManager.isPro()) {
            builder.setPrimaryButton(R.string.icon_pack_apply, action = PreviewDotsApplyLambda(this))
        } else {
            // When isPro() is false, the purchase manager itself is passed as the secondary
            // action.
            builder.setSecondaryAction(factory.host.purchaseManager)
        }
        // Set in both branches.
        builder.setCancelButton(DismissAction(this))
    }
}
