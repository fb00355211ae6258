package dralalio.launcher.util

import app.launcher.AppEntry

/** Orders apps by usage, the most used first; apps used equally by label. */
class ReverseLabelComparator : Comparator<AppEntry> {

    override fun compare(a: AppEntry, b: AppEntry): Int {
        val byUsage = b.row.compareTo(a.row)
        // Ties compare labels ignoring case, so "apple" sorts before "Banana".
        return if (byUsage != 0) byUsage else a.label.toString().compareTo(b.label.toString(), ignoreCase = true)
    }
}
