/*
 * Accessibility service that publishes itself in a static instance while connected, so other code
 * can lock the screen through performGlobalAction. onUnbind clears the instance, so getInstance
 * returns null whenever the service is not bound.
 */
package dralalio.launcher.lock_screen

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class LockScreenService : AccessibilityService() {
  companion object {
    private var instance: LockScreenService? = null

    fun getInstance(): LockScreenService? = instance
  }

  override fun onServiceConnected() {
    instance = this
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent) {}

  override fun onInterrupt() {}

  override fun onUnbind(intent: Intent?): Boolean {
    instance = null
    // Returning false means onRebind is not called on a later bind.
    return false
  }

  fun lockScreen(): Boolean = performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
}
