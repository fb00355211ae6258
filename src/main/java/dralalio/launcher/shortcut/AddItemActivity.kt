/*
 * Shows a confirmation sheet for a launcher pin request, either an app widget or a shortcut, and
 * accepts it when the user confirms. onCreate takes the request from the intent, picks a layout by
 * request type, fills the label and icon, and sends both buttons to onClick while a tap on the
 * scrim just finishes. A confirmed shortcut is accepted at once. A confirmed widget goes through
 * the widget host, whose onConfigured callback accepts the request with the new widget id stored
 * in the shared extras bundle. pinItemRequest must be assigned in onCreate before isReady, onClick
 * or onConfigured read it.
 */
package dralalio.launcher.shortcut

import android.appwidget.AppWidgetManager
import android.content.pm.LauncherApps
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.launcher.createFadeInAnimator
import app.launcher.reportError
import dralalio.launcher.R
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.WidgetManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddItemActivity : ImmersiveLauncherActivity(), View.OnClickListener, WidgetManager.ConfigureCallback {

    /**
     * Assigned only when onCreate finds a request, so any read before that, or after a null
     * request, throws UninitializedPropertyAccessException.
     */
    internal lateinit var pinItemRequest: LauncherApps.PinItemRequest

    /**
     * Stays false until onConfigured runs, so pauses before a widget is configured leave the sheet
     * open.
     */
    private var closeOnPause = false

    /**
     * Created on each widget confirm and handed to requestCreateWidget. onConfigured then adds the
     * widget id and passes it to accept. For shortcut requests it stays null, so the put in
     * onConfigured does nothing.
     */
    private var extras: Bundle? = null

    override fun isReady(): Boolean {
        // Validity is checked again here because the request is held from onCreate onward. An
        // invalid request is reported and the activity closes.
        if (pinItemRequest.isValid) {
            return true
        } else {
            reportError(RuntimeException("Pin request invalid"), this)
            finish()
            return false
        }
    }

    override val container: ViewGroup
        get() = findViewById(android.R.id.content)
    override val sheetTab: SheetTab
        get() = SheetTab.NONE
    override val extraSystemUiFlags: Int
        get() = 512

    override fun onClick(view: View?) {
        if (view == null) return
        // Only the two buttons use this listener, so any other id falls to the throwing branch.
        when (view.id) {
            R.id.button_negative -> {
                finish()
            }
            R.id.button_positive -> {
                when (pinItemRequest.requestType) {
                    LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                        // A new bundle on every click. onConfigured writes into whichever bundle
                        // was passed last.
                        extras = Bundle()
                        appComponent.widgetHost.requestCreateWidget(
                            pinItemRequest.getAppWidgetProviderInfo(this),
                            appComponent.feeds.currentFeed,
                            false,
                            false,
                            this,
                            extras,
                            this
                        )
                    }
                    LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                        // Checked again at click time rather than trusting the check made when the
                        // sheet opened.
                        if (pinItemRequest.isValid) {
                            pinItemRequest.accept()
                            // Going home pauses this activity. For shortcuts, closeOnPause is
                            // still false here, so this pause alone does not finish it.
                            LauncherUtil.launchHomeWithAnimation(this)
                        } else {
                            reportError(RuntimeException("Pin request invalid"), this)
                            finish()
                        }
                    }
                    else -> {
                        throw SwitchCaseException(pinItemRequest.requestType)
                    }
                }
            }
            else -> {
                throw SwitchCaseException(view.id)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pinItemRequest = LauncherUtil.getPinItemRequest(intent)
        if (pinItemRequest != null) {
            this.pinItemRequest = pinItemRequest
            setTheme(appComponent.themeProvider.themeResId)
            val contentViewId: Int
            // An unknown request type is reported and ends the activity before any layout is set
            // or view looked up.
            when (pinItemRequest.requestType) {
                LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                    contentViewId = R.layout.add_item_activity_widget
                }
                LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                    contentViewId = R.layout.add_item_activity_shortcut
                }
                else -> {
                    reportError(SwitchCaseException(pinItemRequest.requestType), this)
                    finish()
                    return
                }
            }
            setContentView(contentViewId)
            val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
            val headerTextView = findViewById<TextView>(R.id.header_text_view)
            val contentTextView = findViewById<TextView>(R.id.content_text_view)
            val positiveButtonTextView = findViewById<TextView>(R.id.button_positive)
            val negativeButtonTextView = findViewById<TextView>(R.id.button_negative)
            positiveButtonTextView.setOnClickListener(this)
            negativeButtonTextView.setOnClickListener(this)
            headerTextView.text = getString(R.string.app_options_add_to_home_screen)
            val scrimView = findViewById<View>(R.id.scrim)
            scrimView.setOnClickListener { finish() }
            // The scrim fades in only after a 300 ms delay.
            scrimView.createFadeInAnimator().setStartDelay(300L).start()
            when (pinItemRequest.requestType) {
                LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                    val info = pinItemRequest.getAppWidgetProviderInfo(this)
                    // The widget preview is filled in by a coroutine that receives the provider
                    // info and both target views.
                    launch(block = ShortcutPreviewCoroutine(this, info, iconImageView, contentTextView))
                }
                LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                    var item = ShortcutInfoItem(
                        appComponent,
                        appComponent.shortcutIconCache,
                        pinItemRequest.shortcutInfo
                    )
                    contentTextView.text = pinItemRequest.shortcutInfo?.shortLabel
                    launch {
                        // load the icon off the main thread, then show it
                        val icon = withContext(Dispatchers.IO) {
                            item.getIcon(0)
                        }
                        iconImageView.setImageDrawable(icon)
                    }
                }
                else -> {
                    throw SwitchCaseException(pinItemRequest.requestType)
                }
            }
        } else {
            // With no request in the intent, pinItemRequest is left unassigned and the activity
            // closes at once.
            reportError(RuntimeException("Pin item request null"), this)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        if (closeOnPause) {
            finish()
        }
    }

    override fun onConfigured(widgetId: Int) {
        // Set before going home, so the pause caused by launchHomeWithAnimation finishes this
        // activity.
        closeOnPause = true
        // The new id is stored under the standard AppWidgetManager key so accept hands it back
        // with the request.
        extras?.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        pinItemRequest.accept(extras)
        LauncherUtil.launchHomeWithAnimation(this)
    }

    companion object {

        /** The pin request the activity was started with (set in onCreate). */
        fun getPinItemRequest(activity: AddItemActivity): LauncherApps.PinItemRequest = activity.pinItemRequest
    }
}
