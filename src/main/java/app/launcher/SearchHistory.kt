package app.launcher

import android.content.SharedPreferences

/** The last queries searched for (newest first), kept in the preferences. */
class SearchHistory(private val preferences: SharedPreferences) {

    val queries: List<String>
        get() = preferences.getString(KEY, null)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    /** Puts [query] first (once), keeping at most [MAX_COUNT] queries. */
    fun saveQuery(query: String) {
        // Example: saving b over [a, b, c] gives [b, a, c].
        val updated = (listOf(query) + queries.filter { it != query }).take(MAX_COUNT)
        preferences.edit().putString(KEY, updated.joinToString("\n")).apply()
    }

    private companion object {
        const val KEY = "dralalio.launcher.key.SEARCH_HISTORY"
        const val MAX_COUNT = 10
    }
}
