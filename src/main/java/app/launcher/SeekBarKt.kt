/*
 * Turns the seek bar's listener into one callback that gets progress while the user drags, flagged
 * false, and once more, flagged true, when the touch ends.
 */
package app.launcher

import android.widget.SeekBar

inline fun SeekBar.setOnSeekBarChanged(crossinline onProgress: (progress: Int, fromTouch: Boolean) -> Unit) {
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Progress set from code never reaches the callback.
            if (fromUser) onProgress(progress, false)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            onProgress(seekBar.progress, true)
        }
    })
}
