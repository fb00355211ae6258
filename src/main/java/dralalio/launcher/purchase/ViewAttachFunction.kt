/*
 * Function object that hands each button item's click handler the view to attach to.
 */
package dralalio.launcher.purchase

import android.view.View

internal object ViewAttachFunction : (View, ProLockedAdapter.ButtonItem) -> Unit {

  override fun invoke(view: View, buttonItem: ProLockedAdapter.ButtonItem) {
    buttonItem.onClick.attach(view)
  }
}
