// Stands in for ModernAndroidPreferences' SwitchPreference (de.Maxr1998.modernpreferences.preferences), which is
// not served here: a two-state preference shown with a switch.
package de.Maxr1998.modernpreferences.preferences

import android.widget.CompoundButton
import android.widget.Switch
import de.Maxr1998.modernpreferences.PreferencesAdapter

open class SwitchPreference(key: String) : TwoStatePreference(key) {

    override val viewType: Int
        get() = PreferencesAdapter.TYPE_SWITCH

    override fun createWidget(holder: PreferencesAdapter.ViewHolder): CompoundButton = Switch(holder.root.context)
}
