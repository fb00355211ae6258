/*
 * Styles a text view at construction with a typeface that the application's editor picks from the
 * current typeface and the view's isFontExtravagant attribute.
 */
package dralalio.launcher.text

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication

public class CustomTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
  init {
     var arr: TypedArray = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.isFontExtravagant))
     this.setTypeface(LauncherApplication.getComponent(context).editor.getTypeface(typeface, arr))
     // The styled attributes are recycled only after the editor has read them to resolve the
     // typeface.
     arr.recycle()
  }
}
