// Stands in for ModernAndroidPreferences' ExpandableTextPreference (de.Maxr1998.modernpreferences.preferences),
// which is not served here: a row with a longer text under its title that a click shows or hides.
package de.Maxr1998.modernpreferences.preferences

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferencesAdapter

class ExpandableTextPreference(key: String) : Preference(key) {

    var text: CharSequence? = null

    private var expanded = false

    override val viewType: Int
        get() = PreferencesAdapter.TYPE_EXPANDABLE_TEXT

    override fun bindViews(holder: PreferencesAdapter.ViewHolder) {
        super.bindViews(holder)
        val textView = holder.contentFrame.getChildAt(0) as? TextView
            ?: TextView(holder.root.context).also {
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                it.setPadding(0, (8 * it.resources.displayMetrics.density).toInt(), 0, 0)
                holder.contentFrame.addView(it)
            }
        textView.text = text
        textView.visibility = if (expanded) View.VISIBLE else View.GONE
    }

    override fun onSelected(holder: PreferencesAdapter.ViewHolder) {
        expanded = !expanded
        requestRebind()
    }
}
