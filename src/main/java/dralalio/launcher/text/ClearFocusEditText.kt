/*
 * Drops focus from a text input when the back key arrives, before the input method handles that
 * key.
 */
package dralalio.launcher.text

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import com.google.android.material.textfield.TextInputEditText

/**
 * A TextInputEditText which clears focus when receiving the back key.
 */
public class ClearFocusEditText(context: Context, attributeSet: AttributeSet) :
    TextInputEditText(context, attributeSet) {

  public override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      this.clearFocus()
    }

    // The default result is returned, so clearing focus does not by itself consume the back key.
    return super.onKeyPreIme(keyCode, event)
  }
}
