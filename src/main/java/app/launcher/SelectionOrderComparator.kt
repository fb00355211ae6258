package app.launcher

import java.text.Collator

/** Orders the apps of a selection page by their label, as the app list does. */
object SelectionOrderComparator : Comparator<AppEntry> {
    /**
     * Locale-aware order for the default locale when the object is created.
     */
    private val collator = Collator.getInstance()

    override fun compare(a: AppEntry, b: AppEntry): Int =
        collator.compare(a.label, b.label)
}
