package dralalio.launcher.icon

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import common.AppEntry
import app.launcher.awaitAnimatorEnd
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds the content of the dots icon pack dialog: a preview that shows the user's apps one
 * after the other, each with the dot the pack gives it, until the dialog closes.
 */
internal class PreviewDotsBinder(val owner: DialogSetupFunction) : (ActionSheetDialog, View) -> Unit {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        val contentWrapper = view.findViewById<View>(R.id.content_wrapper)
        val headerTextView = view.findViewById<TextView>(R.id.header_text_view)
        val iconImageView = view.findViewById<ImageView>(R.id.icon_image_view)

        // Hidden until the first app is shown
        contentWrapper.alpha = 0f

        // The factory's host must be an AppComponent, or this cast throws.
        val captured = PreviewDotsLoop.Captured(owner.factory.host as AppComponent, contentWrapper, headerTextView, iconImageView)
        // Runs in the dialog's scope, so the loop stops when the dialog closes.
        dialog.coroutineScope.launch(block = PreviewDotsLoop(this, captured))
    }
}

/**
 * Cycles through the preview apps until the scope (the dialog's) is cancelled.
 */
internal class PreviewDotsLoop(
    val owner: PreviewDotsBinder,
    val captured: Captured
) : suspend (CoroutineScope) -> Unit {

    class Captured(
        val launcher: AppComponent,
        val contentWrapper: View,
        val headerTextView: TextView,
        val iconImageView: ImageView
    )

    override suspend fun invoke(scope: CoroutineScope) {
        /**
         * Items load on the IO dispatcher. Only apps are kept.
         */
        val apps = withContext(Dispatchers.IO) { ItemInfoLoader(this@PreviewDotsLoop).invoke(this) }
            .filterIsInstance<AppEntry>()
        /**
         * With no apps the content stays hidden at alpha 0.
         */
        if (apps.isEmpty()) return

        /**
         * Waits 600 ms before the first app appears.
         */
        delay(600)

        /**
         * The icon pack is read once for the whole loop.
         */
        val iconPack = owner.owner.previewDotsIconPack
        var i = 0
        while (true) {
            // The modulo wraps the index, so after the last app the first one comes round again.
            val app = apps[i % apps.size]

            // The fade-in is not awaited, so the text and icon change while the content fades in.
            ViewAnimations.fadeIn(captured.contentWrapper, 300)
            captured.headerTextView.text = app.title
            captured.iconImageView.setImageDrawable(iconPack.getIconForInfo(app))

            // Each app stays 1200 ms from the start of its fade-in. The fade-out is awaited before
            // the pause.
            delay(1200)
            ViewAnimations.fadeOut(captured.contentWrapper).awaitAnimatorEnd()

            // small pause between apps
            delay(600)
            i++
        }
    }
}

// Applies the dots icon pack chosen in its dialog.
internal class PreviewDotsApplyLambda(val owner: DialogSetupFunction) : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        // Applies the pack to the item the dialog was opened for.
        owner.factory.applyIconSelection(owner.iconPackInfo, owner.item)
    }
}

// Leaving the dots icon pack dialog goes back to the list of icon packs.
internal class DismissAction(val owner: DialogSetupFunction) : (ActionSheetDialog, View) -> Unit {
    override fun invoke(dialog: ActionSheetDialog, view: View) {
        // Reopens the list of icon packs.
        owner.factory.openIconPackDialog()
    }
}
