package common

import android.widget.TextView

/** Runs an action when the keyboard's action key of a text field is pressed. */
object AnimationAwait {

    /** Calls [action] when the keyboard sends [actionId] (an EditorInfo.IME_ACTION_*) from [view]. */
    fun onImeAction(view: TextView, actionId: Int, action: () -> Unit) {
        // Replaces any earlier editor listener. Returning true consumes the key; other actions
        // return false and keep the default handling.
        view.setOnEditorActionListener { _, id, _ ->
            if (id == actionId) {
                action()
                true
            } else false
        }
    }
}
