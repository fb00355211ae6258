/*
 * Ranks apps and shortcuts by how often they were launched over the last 30 days, weighting each
 * launch by where it falls in that window. rankApps builds one UsageEntry per filled app slot and
 * per shortcut, feeds each stored session to the matching entry, then derives a cut-off from the
 * summed weight of all counted launches. Entries that pass are sorted by score and returned with
 * the total, and every entry's tier is written back to the database. windowStart, totalUsage and
 * minScore are shared with the entries and reset on each call.
 */
package app.launcher

import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.savesystem.Database
import java.util.ArrayList

class MostUsedApps(private val context: FullCoreComponent) {

    /**
     * When false, isEligible rejects every entry, so the ranked list is empty, yet tiers are still
     * computed and saved.
     */
    private val showMostUsedApps: Boolean = context.preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", true)
    private val decay: DecayCurve = DecayCurve()

    // start of the 30-day usage window, in ms
    private var windowStart: Long = 0L
    private var totalUsage: Float = 0f
    private var minScore: Float = 0f

    class RankedApps(val apps: List<AppEntry>, val count: Int)

    inner class UsageEntry(val app: AppEntry) {
        private var lastLaunch: Long = 0L
        var score: Float = 0f
            private set
        var tier: Int = 0
            private set
        var launchCount: Int = 0
            private set

        /** The usage tier stored for the app. */
        val level: Int get() = tier

        fun updateScore() {
            // Scores below 1 give tier 0; otherwise the score is scaled to 7 fractional bits and
            // passed through MathUtils.clamp with 65534, e.g. 2.5 becomes 320.
            tier = if (score < 1f) 0 else MathUtils.clamp(scale(score), 65534)
            app.setTier(tier)
        }

        fun recordLaunch(launch: Long) {
            // Launches earlier than ten minutes after the last counted one are skipped, so quick
            // relaunches add nothing; the first launch is compared against 0.
            if (launch >= lastLaunch) {
                // The weight comes from the decay curve at the launch's position in the window and
                // adds to both this entry and the shared total used for minScore.
                val value: Float = decay.evaluate(monthsSince(launch)).toFloat()
                score += value
                totalUsage += value
                launchCount += 1
                // +10 min
                lastLaunch = launch + 600000L
            }
        }
    }

    /**
     * Returns the elapsed fraction of the window: 0.0 at windowStart, 1.0 at the current time,
     * e.g. 0.5 for a launch 15 days in.
     */
    private fun monthsSince(l: Long): Double {
        // 2592000000 ms = 30 days
        return (l - windowStart).toDouble() / 2592000000L
    }

    private fun isEligible(app: UsageEntry): Boolean {
        // minScore is 3.5% of totalUsage, e.g. a total of 40 gives 1.4; at least three counted
        // launches are also required.
        return showMostUsedApps && app.score >= minScore && app.launchCount >= 3 && app.app.shouldShow
    }

    fun rankApps(): RankedApps {
        val prompt: RatingPromptWorkspace = context.shareModel
        val database: Database = context.database

        // Apps
        val apps = prompt.copyAppSlots()

        // indexed by app slot, empty slots stay null
        val usageEntries1: Array<UsageEntry?> = Array(apps.size) { index -> apps[index]?.let { UsageEntry(it) } }

        // Shortcuts
        val shortcuts = prompt.shortcuts

        val usageEntries2: List<UsageEntry> = shortcuts.map { UsageEntry(it) }

        // Usage
        val currentTimeMs = System.currentTimeMillis()
        // Must be set before sessions are processed, because recordLaunch measures positions and
        // adds weight relative to these values.
        windowStart = currentTimeMs - 2592000000L
        totalUsage = 0f
        val sessions: Array<LaunchSession> = database.sessionDao().getSessions(windowStart, currentTimeMs)

        sessions.forEach {
            val key: LaunchKey = it.key
            val itemId: Int = key.itemId
            val kind: Int = key.kind

            // Sessions of any other kind are ignored.
            when (kind) {
                // app slot
                0 -> {
                    // Kind 0 ids are slot indexes; ids past the array end and empty slots add
                    // nothing.
                    if (itemId < usageEntries1.size) {
                        usageEntries1[itemId]?.recordLaunch(it.timestamp)
                    }
                }

                // shortcut
                2 -> {
                    // Linear search; only the first shortcut with a matching id gets the launch.
                    val item = usageEntries2.find { entry ->
                        entry.app.info.itemId == itemId
                    }
                    item?.recordLaunch(it.timestamp)
                }
            }
        }

        val mostUsedApps: MutableList<UsageEntry> = mutableListOf()
        // Computed only after all sessions, since it depends on the final total.
        minScore = totalUsage * 0.035f

        usageEntries1.forEach {
            if (it != null) {
                it.updateScore()
                if (isEligible(it)) {
                    mostUsedApps.add(it)
                }
            }
        }

        usageEntries2.forEach {
            it.updateScore()
            if (isEligible(it)) {
                mostUsedApps.add(it)
            }
        }

        // sortWith is stable, so entries with equal scores keep their order: apps before
        // shortcuts, apps in slot order.
        mostUsedApps.sortWith(UsageComparator)

        val appsList = mostUsedApps.mapTo(ArrayList()) {
            it.app
        }

        appsList.removeAll(context.shareModel.purchases.shareHandler)
        appsList.removeAll(context.shareModel.trial.shareHandler)

        val reporter = ErrorReporter
        // A failed save is logged and not rethrown, so the ranking is still returned.
        try {
            database.usageDao().updateUsage(usageEntries1)
            database.shortcutDao().updateUsage(usageEntries2)
        } catch (e: Exception) {
            reporter.logException(e)
        }

        // count is the total weight in the same fixed-point scale as the tiers.
        return RankedApps(apps = appsList, count = scale(totalUsage))
    }

    // highest score first
    private object UsageComparator : Comparator<UsageEntry> {
        override fun compare(a: UsageEntry, b: UsageEntry): Int {
            return b.score.compareTo(a.score)
        }
    }

    companion object {
        // fixed point with 7 fractional bits
        private fun scale(f: Float): Int {
            return (f * 128f).toInt()
        }
    }
}
