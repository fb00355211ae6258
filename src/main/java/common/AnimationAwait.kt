package common

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/** Runs an action once the text of a view has stopped changing for a while. */
object AnimationAwait {

    /** Calls [action] [delayMs] milliseconds after the last change of [view]'s text. */
    fun debounce(view: TextView, delayMs: Long, action: () -> Unit) {
        val runnable = Runnable(action)
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                view.removeCallbacks(runnable)
                view.postDelayed(runnable, delayMs)
            }
        })
    }
}
