/*
 * Builds and shows the launcher's notification dialogs: onboarding for notification access, a
 * prompt for the system badge settings, a confirmation for leaving dots off, an explanation for a
 * broken listener, and a debug log viewer. Each dialog is set up in a builder block passed to
 * core.dialogManager.show. Button callbacks change the dots setting on notificationManager and
 * record the prompt state in core.backupManager2. The access dialog and the cancellation dialog
 * can open each other, so the user can go back and forth between them. The short public methods at
 * the end forward to these dialogs.
 */
package dralalio.launcher.notification

import android.content.Context
import android.os.Build
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.launcher.ItemInfo
import app.launcher.WorkspaceModel
import app.launcher.awaitAnimatorEnd
import app.launcher.concat
import app.launcher.logDialogChoice
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.util.AppOptionsDialogs
import app.launcher.ErrorReporter
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NotificationDialogFactory(
  internal val notificationManager: NotificationManager,
  internal val core: CoreComponent,
) {
  internal val context: Context = core.context

  object DontKillMyAppUrl {
    /**
     * Lowercases the device maker with Locale.ROOT so the match does not depend on the user's
     * language. A listed maker gets its own page and any other maker gets the general page, so a
     * maker reported as "Samsung" becomes the samsung slug.
     */
    fun url(): String {
      val manufacturers = arrayOf(
        "huawei", "samsung", "oneplus", "xiaomi", "meizu", "asus", "wiko",
        "lenovo", "oppo", "nokia", "sony", "google", "htc",
      )
      val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
      val slug = if (manufacturer in manufacturers) manufacturer else "general"
      return "https://dontkillmyapp.com/$slug"
    }
  }

  fun showListenerBrokenDialog() {
    // The message is the explanation, the link line and the restart hint in parentheses, joined by
    // newlines.
    val messageText = StringBuilder()
      .append(this.context.getString(R.string.dialog_notifications_broken_text_explanation))
      .append('\n')
      .append(
        this.context.getString(
          R.string.dialog_notifications_broken_text_link,
          "dontkillmyapp.com",
          this.context.getString(R.string.app_name_untranslated),
        ),
      )
      .append('\n')
      .append('(')
      .append(this.context.getString(R.string.dialog_notifications_broken_text_restart))
      .append(')')
    val url = DontKillMyAppUrl.url()
    core.dialogManager.show { run {
      setTitleRes(R.string.dialog_notifications_broken_title)
      setMessage(messageText)
      addPrimaryButton(R.string.dialog_notifications_broken_button_link) { controller, _ ->
        LinkOpener.openCustomTab(controller.controller, url)
      }
      // Cancelling leads on to the cancellation dialog instead of just closing.
      setCancelButton { _, _ ->
        showAccessCancellationDialog()
      }
    } }
  }

  fun showDebugLog() {
    val handle = this.notificationManager.getActiveListenerHandle()
    // Without an active listener handle there is no dump to show, so an unknown-error message is
    // shown instead.
    if (handle == null) {
      ErrorReporter.showUnknownError(this.context)
      return
    }
    AppOptionsDialogs.showDebugTextDialog(
      this.core,
      this.context.getText(R.string.dialog_notif_log_title),
      handle.dump,
    )
  }

  fun showNotificationAccessDialog() {
    core.dialogManager.show { run {
      setTitleRes(R.string.notification_onboarding_title)
      setMessage(
        this@NotificationDialogFactory.context.concat(
          R.string.concatenation_space,
          R.string.notification_onboarding_message,
          R.string.notification_access_note,
        ),
      )
      setContentLayout(R.layout.dialog_content_homescreen_notifications) { controller, dialogView ->
        val content = dialogView.findViewById<ViewGroup>(R.id.content_wrapper)
        val headerText = content.findViewById<TextView>(R.id.header_text_view)
        val contentText = content.findViewById<AppCompatTextView>(R.id.content_text_view)
        val iconView = content.findViewById<ImageView>(R.id.icon_image_view)
        val expandButton = content.findViewById<View>(R.id.expand_button)
        // The preview starts invisible and its detail views hidden. If no messenger app is found,
        // the coroutine returns early and the preview stays invisible.
        content.alpha = 0f
        contentText.visibility = View.GONE
        expandButton.visibility = View.GONE
        controller.coroutineScope.launch {
          // The found item is kept in an AtomicReference so that AccessDialogCoroutine can read it
          // while it loads the icon on the IO dispatcher.
          val itemRef = AtomicReference<ItemInfo?>()
          itemRef.set(searchForMessengerItemInfo(controller.launcher.ratingPrompt))
          if (itemRef.get() == null) return@launch
          iconView.setImageDrawable(withContext(Dispatchers.IO, AccessDialogCoroutine(itemRef)))
          headerText.text = itemRef.get()!!.label
          // Waits 400 ms and then fades the preview in. Only after the fade ends does the layout
          // change begin, animated on the sheet container.
          delay(400L)
          ViewAnimations.fadeIn(content).awaitAnimatorEnd()
          TransitionManager.beginDelayedTransition(controller.sheetContainer)
          val headerContext = controller.controller
          val newTitle = itemRef.get()!!.label
          val headerTime = RelativeTimeFormatter(controller.controller, System.currentTimeMillis()).getCurrentText()
          // The header becomes the app label joined to the current relative time, like a real
          // notification header.
          headerText.text = headerContext.concat(
            R.string.concatenation_dot,
            text1 = newTitle,
            text2 = headerTime,
          )
          contentText.visibility = View.VISIBLE
          expandButton.visibility = View.VISIBLE
          contentText.text = controller.controller.concat(
            R.string.concatenation_dot,
            R.string.notification_onboarding_button_preview_sender,
            R.string.notification_onboarding_button_preview_message,
          )
        }
      }
      val isEnabled = this@NotificationDialogFactory.notificationManager.isDotsEnabled
      val listenerAvailable = this@NotificationDialogFactory.notificationManager.isListenerAvailable
      // Chooses the label from the current state. Without listener access it asks to allow access,
      // with access but dots off it offers enabling, and with both it offers keeping them enabled.
      addPrimaryButton(
        if (!listenerAvailable) {
          R.string.notification_onboarding_button_allow_notification_access
        } else if (!isEnabled) {
          R.string.button_enable
        } else {
          R.string.button_keep_enabled
        },
      ) { controller, button ->
        if (SdkVersionFlags.isAtLeastAndroid11) {
          // On Android 11 and later the click acts directly. Older versions go through the legacy
          // access dialog first.
          this@NotificationDialogFactory.onEnableAccessClicked(controller.launcher, button)
        } else {
          this@NotificationDialogFactory.showLegacyAccessDialog()
        }
      }
      // The toggle starts in the current dots state, and changing it opens the cancellation
      // dialog.
      setToggleButton(isEnabled) { _, _ ->
        showAccessCancellationDialog()
      }
    } }
  }

  /**
   * Enables notification dots and opens the access settings if the listener is not available yet.
   */
  internal fun onEnableAccessClicked(controller: FullCoreComponent, button: View) {
    // Dots are turned on before the listener check. The prompt is marked seen whether or not the
    // settings screen was opened.
    this.notificationManager.setDotsEnabled(controller, true)
    if (!this.notificationManager.isListenerAvailable) {
      NotificationManager.openListenerSettings(this.context, button)
    }
    this.core.backupManager2.setPromptSeen(true)
  }

  internal fun showLegacyAccessDialog() {
    this.core.dialogManager.show(p = LegacyAccessDialogBuilder(this))
  }

  internal fun showAccessCancellationDialog() {
    this.core.dialogManager.show { run {
      setTitleRes(R.string.notification_access_cancellation_title)
      setMessageRes(R.string.notification_access_cancellation_text)
      val isDotsEnabled = this@NotificationDialogFactory.notificationManager.isDotsEnabled
      // Labels follow the current state: disable or keep enabled while dots are on, keep disabled
      // or enable while they are off. Confirming turns dots off and marks the prompt as not seen.
      addPrimaryButton(if (isDotsEnabled) R.string.button_disable else R.string.button_keep_disabled) { controller, _ ->
        this@NotificationDialogFactory.notificationManager.setDotsEnabled(controller.launcher, false)
        this@NotificationDialogFactory.core.backupManager2.setPromptSeen(false)
      }
      // The other button resets the prompt and reopens the access dialog, so the user can go back
      // to onboarding.
      setNegativeButtonRes(if (isDotsEnabled) R.string.button_keep_enabled else R.string.button_enable) { _, _ ->
        this@NotificationDialogFactory.core.backupManager2.resetPrompt()
        this@NotificationDialogFactory.showNotificationAccessDialog()
      }
    } }
  }

  /**
   * Asks the user to enable notification badges in the system settings.
   */
  fun showDotsDialog() {
    this.core.dialogManager.show { run {
      setTitleRes(R.string.notification_dots_enable_title_short)
      setMessageRes(R.string.notification_dots_enable_text)
      // Opens the badge settings and logs the positive choice. Cancelling goes on to the
      // cancellation dialog.
      addPrimaryButton(R.string.button_change_settings) { controller, button ->
        NotificationManager.openBadgeSettings(controller.controller, button)
        this@NotificationDialogFactory.core.backupManager2.logDialogChoice("notif_badging_dialog_positive")
      }
      setCancelButton { _, _ ->
        showAccessCancellationDialog()
      }
    } }
  }

  /**
   * Reads the workspace's apps on the IO dispatcher, then returns the first app whose package
   * appears in requestedAppIds. The list order decides the result, not the order of the apps: if
   * the second and the last ids are both installed, the item for the second id is returned. It
   * returns null when none of the ids is installed.
   */
  suspend fun searchForMessengerItemInfo(items: WorkspaceModel): ItemInfo? {
    val requestedAppIds = listOf(
      "org.telegram.messenger",
      "com.whatsapp",
      "com.discord",
      "com.tencent.mm",
      "com.tencent.mobileqq",
      "com.google.android.apps.messaging",
      "com.samsung.android.messaging",
      "com.android.mms",
      "com.facebook.mlite",
      "com.facebook.orca",
      "com.google.android.gm",
    )
    val apps = withContext(Dispatchers.IO, InstalledAppsSearch { items.apps })
    return requestedAppIds.firstNotNullOfOrNull { appId -> apps.firstOrNull { it.packageName == appId } }
  }

  /** Onboarding: asks for notification access. */
  fun start() {
    showNotificationAccessDialog()
  }

  /** Asks whether to leave notification dots off. */
  fun dismiss() {
    showAccessCancellationDialog()
  }

  /** Reads the active notifications again, if the listener runs. */
  fun reload() {
    // Does nothing unless the listener is connected; see rebindIfConnected.
    notificationManager.rebindIfConnected()
  }

  fun enableDots() {
    showDotsDialog()
  }

  fun showBrokenInfo() {
    showListenerBrokenDialog()
  }

  /** The legacy access dialog's switch was confirmed: turns dots on and opens the access settings. */
  fun bindSwitch(controller: FullCoreComponent, button: View) {
    // Same path as the Android 11 button: dots go on, the settings screen opens if the listener is
    // missing, and the prompt is marked seen.
    onEnableAccessClicked(controller, button)
  }

  fun dumpHistory() {
    // Runs DumpHistoryCoroutine with this factory in core's coroutine scope, so the call returns
    // without waiting for it.
    this.core.launch(block = DumpHistoryCoroutine(this))
  }
}
