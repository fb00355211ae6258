// Stands in for ModernAndroidPreferences' Preference (de.Maxr1998.modernpreferences), which is not served here:
// one row of a PreferenceScreen, with its title, summary and icon, a click listener, and the screen's
// SharedPreferences to persist under its key.
package de.Maxr1998.modernpreferences

import android.content.SharedPreferences
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

open class Preference(val key: String) {

    @StringRes
    var titleRes: Int = -1
    var title: CharSequence = ""

    @StringRes
    var summaryRes: Int = -1
    var summary: CharSequence? = null

    @DrawableRes
    var iconRes: Int = -1

    var clickListener: OnClickListener? = null

    var parent: PreferenceScreen? = null
        private set
    private var screenPosition = -1

    /** The SharedPreferences of the screen this preference was built into, if any. */
    protected val prefs: SharedPreferences?
        get() = parent?.sharedPreferences

    fun onClick(listener: OnClickListener) {
        clickListener = listener
    }

    /** Binds this preference's row again, if it is shown right now. */
    fun requestRebind() {
        parent?.requestRebind(screenPosition)
    }

    internal fun attachTo(screen: PreferenceScreen, position: Int) {
        parent = screen
        screenPosition = position
    }

    internal open val viewType: Int
        get() = PreferencesAdapter.TYPE_NORMAL

    internal open fun bindViews(holder: PreferencesAdapter.ViewHolder) {
        val context = holder.root.context
        holder.title.text = if (titleRes != -1) context.getText(titleRes) else title
        val summaryText = if (summaryRes != -1) context.getText(summaryRes) else summary
        holder.summary.text = summaryText
        holder.summary.visibility = if (summaryText.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (iconRes != -1) {
            holder.icon.setImageResource(iconRes)
            holder.iconFrame.visibility = View.VISIBLE
        } else {
            holder.icon.setImageDrawable(null)
            holder.iconFrame.visibility = if (parent?.collapseIcon == true) View.GONE else View.INVISIBLE
        }
    }

    /** The row was clicked: the preference does its own part first, then the click listener runs. */
    internal open fun performClick(holder: PreferencesAdapter.ViewHolder) {
        onSelected(holder)
        if (clickListener?.onClick(this, holder) == true) requestRebind()
    }

    internal open fun onSelected(holder: PreferencesAdapter.ViewHolder) {}

    fun interface OnClickListener {
        /** Returns true when the preference changed and its row must be bound again. */
        fun onClick(preference: Preference, holder: PreferencesAdapter.ViewHolder): Boolean
    }
}
