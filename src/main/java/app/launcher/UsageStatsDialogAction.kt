/*
 * Builds a usage summary dialog for one year on an ActionDialog builder. The companion invoke
 * takes the year's figures, and the object is then applied to a builder as a function, which runs
 * showDialog. That method sets the title and fills the content view with a message and a counter
 * that counts up to the total. It also adds a button that opens a selection dialog listing the top
 * apps by rank and open count.
 */
package app.launcher

import android.animation.ValueAnimator
import android.text.format.DateFormat
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.text.FontManager
import java.util.Locale

/**
 * end and start bound the collected stats, totalEnd and totalStart bound the full period, and
 * count is the number shown in the message and in the top-apps title.
 */
class UsageStatsDialogAction(
    val end: Long,
    val start: Long,
    val totalEnd: Long,
    val totalStart: Long,
    val count: Int,
    val total: Int,
    val topApps: List<Any?>
) : (ActionDialog.Builder) -> Unit {

    override fun invoke(builder: ActionDialog.Builder) {
        showDialog(builder)
    }

    fun showDialog(builder: ActionDialog.Builder) {
        builder.setTitle(R.string.dialog_usage_title)

        builder.setContent(R.layout.usage_dialog) { layout, contentView: View ->
            val usageCounter = contentView.findViewById<TextView>(R.id.usage_counter)
            usageCounter.typeface =
                layout.host.theme.fontFamily.getTypeface(isBold = true, isItalic = false)

            val contentTextView: TextView = contentView.findViewById<TextView>(R.id.content_text_view)
            val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd")
            // Share of the full period covered by the collected stats
            val rangePercentage = (end - start).toFloat() / (totalEnd - totalStart)

            // Only show the covered date range when it is clearly shorter than the full period
            val count = if (rangePercentage >= 0.9) {
                // For example, 340 of 365 days gives about 0.93, so only the number is shown. 300
                // days gives about 0.82, which adds the start and end dates in the locale's
                // month-day pattern.
                this.count.toString()
            } else {
                "${count} (${DateFormat.format(pattern, start)} - ${
                    DateFormat.format(
                        pattern,
                        end
                    )
                })"
            }

            val messageText =
                layout.context.getString(R.string.dialog_usage_message_dynamic, count)
            contentTextView.text = messageText

            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = 5000
            animator.interpolator = DecelerateInterpolator(1.5f)
            // animatedFraction is the interpolated value, which for factor 1.5 is 1-(1-t)^3.
            // Halfway through the 5 seconds it is 0.875, so a total of 120 shows 105 (truncated by
            // toInt) at a fully visible alpha of 0.875.
            animator.addUpdateListener { animation: ValueAnimator ->
                usageCounter.alpha = animation.animatedFraction
                usageCounter.text = (total * animation.animatedFraction).toInt().toString()
            }
            animator.start()
        }

        builder.addButton(R.string.dialog_usage_button_top_apps) { layout, _: View ->
            layout.host.context.show(SelectionDialog<ItemInfo>(layout.host) { b -> with(b) {
                setSingleSelection(false)
                // Here count is the count property, not the local text built inside setContent.
                setTitle(layout.context.getString(R.string.dialog_top_apps_title, count))

                // The list is shown in its given order, and index i is displayed as rank i+1.
                topApps.forEachIndexed { i, info ->
                    val info = info as UsageDialogFactory.TopAppInfo
                    val itemInfo = info.itemInfo
                    val openCount = info.openCount

                    addItem(
                        itemInfo,
                        title = layout.context.getString(
                            R.string.dialog_top_apps_item_title,
                            (i + 1).toString(),
                            itemInfo.title
                        ),
                        subtitle = layout.context.getString(R.string.dialog_top_apps_open_count, openCount),
                        iconLoader = { itemInfo.loadIconAsync() }
                    )
                }

            }})
        }
    }

    /**
     * Arguments pass through in order: nextYearTimeMillis becomes totalEnd, thisYearTimeMillis
     * becomes totalStart, and year becomes count.
     */
    companion object {
        // The year's figures as UsageDialogFactory names them: the stats cover [startTimeMillis, endTimeMillis] of
        // the year [thisYearTimeMillis, nextYearTimeMillis); the year is shown in the texts, the app opens counted up
        operator fun invoke(
            endTimeMillis: Long,
            startTimeMillis: Long,
            nextYearTimeMillis: Long,
            thisYearTimeMillis: Long,
            year: Int,
            totalAppCount: Int,
            top5Apps: List<Any?>
        ) = UsageStatsDialogAction(endTimeMillis, startTimeMillis, nextYearTimeMillis, thisYearTimeMillis, year,
            totalAppCount, top5Apps)
    }
}

// The font of the launcher, as the usage dialog sets its counter in it
private val DialogHost.theme: FontManager get() = appComponent.textEditor

// The dialogs of the launcher, as the usage dialog opens the list of top apps
private val DialogHost.context: DialogManager get() = appComponent.dialogManager
