/*
 * Shows a confirmation sheet for applying the icon pack whose package name arrives in the
 * "packageName" intent extra. The extra and the installed application are checked first, and
 * either being absent reports an error and closes the activity before any layout exists. Once the
 * layout is up, the app's label and icon load on the IO dispatcher. Only then does the positive
 * button get a handler, which stores the pack and returns to the home screen. The scrim and the
 * negative button just close the sheet.
 */
package dralalio.launcher.icon

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.launcher.ErrorReporter
import app.launcher.createFadeInAnimator
import dralalio.launcher.R
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApplyIconPackActivity : ImmersiveLauncherActivity() {

    override val extraSystemUiFlags: Int
        get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    override val container: ViewGroup
        get() = TODO()

    override val sheetTab: SheetTab
        get() = SheetTab.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val packageName = intent.getStringExtra("packageName")
        if (packageName == null) {
            exitOnMissingPackage()
            return
        }

        // A package that is named but not installed takes the same exit as a missing extra.
        val appInfo = LauncherUtil.getApplicationInfoOrNull(packageManager, packageName)
        if (appInfo == null) {
            exitOnMissingPackage()
            return
        }

        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(appComponent.lifecycleHelper.theme)
        setContentView(R.layout.add_item_activity_shortcut)

        val scrim = findViewById<View>(R.id.scrim)
        val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val headerTextView = findViewById<TextView>(R.id.header_text_view)
        val contentTextView = findViewById<TextView>(R.id.content_text_view)
        val positiveButton = findViewById<TextView>(R.id.button_positive)
        findViewById<TextView>(R.id.button_negative).setOnClickListener { finish() }

        headerTextView.text = getString(R.string.icon_pack_apply)

        scrim.setOnClickListener {
            finish()
        }

        // The scrim fades in 300 ms after the sheet appears instead of showing at once.
        scrim.createFadeInAnimator().setStartDelay(300).start()

        launch {
            // Loading the label and icon can be slow, so it runs on the IO dispatcher, and the
            // views are updated after withContext resumes.
            val (label, icon) = withContext(Dispatchers.IO) {
                val label = appInfo.loadLabel(packageManager)
                val icon = appInfo.loadIcon(packageManager)
                label to icon
            }

            iconImageView.setImageDrawable(icon)
            contentTextView.text = label

            // The handler is attached only after loading, so a tap before then does nothing. The
            // loaded label becomes the pack's display name.
            positiveButton.setOnClickListener {
                appComponent.iconManager.setIconPack(
                    appComponent, IconPackInfo(packageName, label.toString())
                )
                LauncherUtil.launchHomeWithAnimation(this@ApplyIconPackActivity)
                finish()
            }
        }
    }

    private fun exitOnMissingPackage() {
        ErrorReporter.showUnknownError(this)
        finish()
    }
}
