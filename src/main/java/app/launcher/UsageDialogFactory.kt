package app.launcher

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR

class UsageDialogFactory(
    private val context: AppComponent
) {
    private val statsSource = context.database.preferenceStore

    fun showUsageStatsDialog() = context.launch {
        // Range covers the whole of 2020, ending one second before the next year.

        val calendar = Calendar.getInstance()
        // Day 1 is set before the year, so after the year is set the calendar sits on the first
        // day of 2020.
        calendar.set(DAY_OF_YEAR, 1)
        calendar.clearTime()

        calendar.set(YEAR, 2020)
        val startTimeMillis = calendar.timeInMillis

        calendar.add(YEAR, 1)
        // Going forward one year and back one second puts the end one second before the next
        // year's start.
        calendar.add(SECOND, -1)
        val endTimeMillis = calendar.timeInMillis

        val year = 2020

        // The three queries run together on the IO dispatcher, and the Triple is destructured back
        // on the launching coroutine.
        val (totalAppCount, firstTime, lastTime) = withContext(IO) {
            return@withContext Triple(
                statsSource.countApps(startTimeMillis, endTimeMillis),
                statsSource.firstStatFor(startTimeMillis, endTimeMillis),
                statsSource.lastStatFor(startTimeMillis, endTimeMillis)
            )
        }

        // If no stat exists in the range, the dialog falls back to the year's own bounds.
        val firstTimeMillis = firstTime?.timeStamp ?: startTimeMillis
        val lastTimeMillis = lastTime?.timeStamp ?: endTimeMillis

        val top5 = withContext(IO) {
            // Usages whose package yields no item info are dropped, so only resolvable apps can
            // rank.
            val result = statsSource.queryUsage(startTimeMillis, endTimeMillis)
                .mapNotNullTo(mutableListOf()) { usage ->
                    context.ratingPrompt.getItemInfo(usage.component.packageName, true)
                        ?.let { itemInfo ->
                            TopAppInfo(
                                itemInfo = itemInfo,
                                openCount = usage.count
                            )
                        }
                }

            // Ties keep their query order because the sort is stable; fewer than five results are
            // passed through as they are.
            result.takeTop(5)
        }

        // The first and last stat times fill the start and end fields, while the year bounds go to
        // the separate this-year and next-year fields.
        context.dialogManager.show(
            action = UsageStatsDialogAction(
                endTimeMillis = lastTimeMillis,
                startTimeMillis = firstTimeMillis,
                nextYearTimeMillis = endTimeMillis,
                thisYearTimeMillis = startTimeMillis,
                year = year,
                totalAppCount = totalAppCount,
                top5Apps = top5
            )
        )
    }

    data class TopAppInfo(val itemInfo: ItemInfo, val openCount: Int)
}

// The [n] most opened apps, most opened first
private fun MutableList<UsageDialogFactory.TopAppInfo>.takeTop(n: Int): List<UsageDialogFactory.TopAppInfo> =
    sortedByDescending { it.openCount }.take(n)
