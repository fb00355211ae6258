package dralalio.launcher.stream

import android.view.View

// Hands a click on a vote option's button to the vote results view.
internal class OptionClickListener(private val onOptionClicked: (View) -> Unit) : View.OnClickListener {
    /**
     * The clicked view is passed on, so one listener can serve every option button.
     */
    override fun onClick(v: View) {
        onOptionClicked(v)
    }
}
