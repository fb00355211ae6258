package dralalio.launcher.icon

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import common.AppEntry
import app.launcher.awaitAnimatorEnd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IconPackDialogFactory {

    fun showPreviewDotsDialog(selectedPack: IconPackEntry, entry: AppEntry, iconPack: IconPack) {
        ActionSheetDialog.show {
            bindViews { dialog, view ->
                val contentWrapper = view.findViewById<View>(R.id.content_wrapper)
                val headerTextView = view.findViewById<TextView>(R.id.header_text_view)
                val iconImageView = view.findViewById<ImageView>(R.id.icon_image_view)

                // Hide wrapper initially
                contentWrapper.alpha = 0f

                dialog.coroutineScope.launch {
                    val allApps = withContext(Dispatchers.IO) { loadPreviewApps() }
                    if (allApps.isEmpty()) return@launch

                    delay(600)

                    // Cycles through the items until the dialog's scope is cancelled
                    var i = 0
                    while (true) {
                        val app = allApps[i % allApps.size]

                        ViewAnimations.fadeIn(contentWrapper, 300)
                        app.itemId.let { headerTextView.text = it }
                        iconImageView.setImageDrawable(iconPack.loadIcon(app))

                        delay(1200)
                        val anim = ViewAnimations.fadeOut(contentWrapper)
                        anim.awaitAnimatorEnd() // using extension

                        // small pause between apps
                        delay(600)
                        i++
                    }
                }
            }

            applyIconPack { _, _ ->
                applyIconSelectionFor(selectedPack, entry)
            }

            onDismiss { _, _ ->
                openIconPackDialog()
            }
        }
    }
}
