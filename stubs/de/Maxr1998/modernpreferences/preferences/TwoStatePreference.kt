// Stands in for ModernAndroidPreferences' TwoStatePreference (de.Maxr1998.modernpreferences.preferences), which is
// not served here: a preference holding a boolean under its key; a click toggles it, unless the checked-change
// listener refuses the new state.
package de.Maxr1998.modernpreferences.preferences

import android.widget.CompoundButton
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferencesAdapter

abstract class TwoStatePreference(key: String) : Preference(key) {

    var defaultValue: Boolean = false
    var checkedChangeListener: OnCheckedChangeListener? = null

    private var state: Boolean? = null

    /** The current state; it reads the saved value once, and a new state is saved under the key. */
    var checked: Boolean
        get() = state ?: (prefs?.getBoolean(key, defaultValue) ?: defaultValue).also { state = it }
        set(value) {
            if (value == checked) return
            state = value
            prefs?.edit()?.putBoolean(key, value)?.apply()
            requestRebind()
        }

    /** The widget showing the state in the row's widget frame. */
    internal abstract fun createWidget(holder: PreferencesAdapter.ViewHolder): CompoundButton

    override fun bindViews(holder: PreferencesAdapter.ViewHolder) {
        super.bindViews(holder)
        val widget = holder.widgetFrame.getChildAt(0) as? CompoundButton
            ?: createWidget(holder).also {
                it.isClickable = false
                it.isFocusable = false
                holder.widgetFrame.addView(it)
            }
        widget.isChecked = checked
    }

    override fun onSelected(holder: PreferencesAdapter.ViewHolder) {
        val newValue = !checked
        if (checkedChangeListener?.onCheckedChanged(this, holder, newValue) != false) {
            checked = newValue
        }
    }

    fun interface OnCheckedChangeListener {
        /** Returns false to keep the old state. */
        fun onCheckedChanged(preference: TwoStatePreference, holder: PreferencesAdapter.ViewHolder?, checked: Boolean): Boolean
    }
}
