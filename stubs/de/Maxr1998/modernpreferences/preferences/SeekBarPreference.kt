// Stands in for ModernAndroidPreferences' SeekBarPreference (de.Maxr1998.modernpreferences.preferences), which is
// not served here: an int between min and max under its key, picked with a seek bar; the seek listener may refuse
// the picked value, and the formatter writes the value shown beside the title.
package de.Maxr1998.modernpreferences.preferences

import android.widget.SeekBar
import android.widget.TextView
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferencesAdapter

class SeekBarPreference(key: String) : Preference(key) {

    var min: Int = 0
    var max: Int = 0
    var default: Int? = null
    var formatter: (Int) -> String = Int::toString
    var seekListener: OnSeekListener? = null

    private var state: Int? = null

    /** The current value; it reads the saved value once, and a new value is saved under the key. */
    var value: Int
        get() = state ?: (prefs?.getInt(key, default ?: min) ?: default ?: min).coerceIn(min, max).also { state = it }
        set(value) {
            if (value == this.value) return
            state = value
            prefs?.edit()?.putInt(key, value)?.apply()
            requestRebind()
        }

    override val viewType: Int
        get() = PreferencesAdapter.TYPE_SEEK_BAR

    override fun bindViews(holder: PreferencesAdapter.ViewHolder) {
        super.bindViews(holder)
        val valueView = holder.widgetFrame.getChildAt(0) as? TextView
            ?: TextView(holder.root.context).also { holder.widgetFrame.addView(it) }
        val seekBar = holder.contentFrame.getChildAt(0) as? SeekBar
            ?: SeekBar(holder.root.context).also { holder.contentFrame.addView(it) }
        valueView.text = formatter(value)
        seekBar.setOnSeekBarChangeListener(null)
        seekBar.max = max - min
        seekBar.progress = value - min
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                valueView.text = formatter(min + progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val picked = min + seekBar.progress
                if (seekListener?.onSeek(this@SeekBarPreference, holder, picked) != false) {
                    value = picked
                } else {
                    seekBar.progress = value - min
                }
            }
        })
    }

    fun interface OnSeekListener {
        /** Returns false to keep the old value. */
        fun onSeek(preference: SeekBarPreference, holder: PreferencesAdapter.ViewHolder?, value: Int): Boolean
    }
}
