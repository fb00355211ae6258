// Stands in for ModernAndroidPreferences' CategoryHeader (de.Maxr1998.modernpreferences.preferences), which is not
// served here: a row that only shows its title, heading the preferences after it; it can't be clicked.
package de.Maxr1998.modernpreferences.preferences

import android.view.View
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferencesAdapter

class CategoryHeader(key: String) : Preference(key) {

    override val viewType: Int
        get() = PreferencesAdapter.TYPE_HEADER

    override fun bindViews(holder: PreferencesAdapter.ViewHolder) {
        super.bindViews(holder)
        holder.summary.visibility = View.GONE
    }
}
