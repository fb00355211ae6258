/*
 * Drives the strip's columns: each new column list is diffed against the old one, so only changed,
 * moved, added or removed columns are rebound. Holders build their column views in code, with a
 * context themed by the weather style. Each HourlyWeatherItem loads its drawable once when it is
 * made, and binding only sets the text, weight and icon.
 */
package app.launcher

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.backend.model.common.HourlyWeatherDataPoint
import kotlin.math.roundToInt
import weather.WeatherManager

/**
 * The horizontal strip of the calendar dialog: one column per forecast moment (the next minutes,
 * the coming hours, sunrise and sunset), each with its time, icon and a short line of weather.
 */
class HourlyWeatherAdapter(
    private val context: Context,
    private val weather: WeatherManager
) : RecyclerView.Adapter<HourlyWeatherAdapter.Holder>() {

    /**
     * The list is only ever replaced whole, by submitItems, and never changed in place.
     */
    private var items: List<HourlyWeatherItem> = emptyList()

    /** The number of columns shown. */
    val count: Int
        get() = items.size

    fun submitItems(newItems: List<HourlyWeatherItem>) {
        // The old list is kept for the diff callbacks. The new one is stored before dispatch, so
        // the rebinds the dispatch triggers read the new columns.
        val old = items
        items = newItems
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newItems.size
            // A column is identified by its start time. A column whose start time survives is kept
            // or moved, not removed and inserted again.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                old[oldPosition].startMillis == newItems[newPosition].startMillis
            // Texts are compared by their toString, so a change only in styling spans does not
            // rebind. isSelected is compared too, so a change in the bold day mark rebinds the
            // column.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                old[oldPosition].label.toString() == newItems[newPosition].label.toString() &&
                        old[oldPosition].info.toString() == newItems[newPosition].info.toString() &&
                        old[oldPosition].isSelected == newItems[newPosition].isSelected
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The adapter's own context is wrapped, not the parent's, so the views built in Holder
        // take the weather style's theme defaults.
        val themed = android.view.ContextThemeWrapper(context, WeatherManager.getWeatherStyle(context))
        return Holder(themed)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    class Holder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val density = context.resources.displayMetrics.density
        private val labelView = TextView(context)
        private val iconView = ImageView(context)
        private val infoView = TextView(context)

        init {
            val column = itemView as LinearLayout
            column.orientation = LinearLayout.VERTICAL
            column.gravity = Gravity.CENTER_HORIZONTAL
            // Dp values become pixels by the density. For example, at density 2.0 the padding is
            // 16 px, the icon is 48 px square and each icon margin is 8 px.
            val padding = (8 * density).roundToInt()
            column.setPadding(padding, padding, padding, padding)
            column.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            labelView.gravity = Gravity.CENTER_HORIZONTAL
            infoView.gravity = Gravity.CENTER_HORIZONTAL
            val iconSize = (24 * density).roundToInt()
            column.addView(labelView)
            column.addView(iconView, LinearLayout.LayoutParams(iconSize, iconSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = padding / 2
                bottomMargin = padding / 2
            })
            column.addView(infoView)
        }

        fun bind(item: HourlyWeatherItem) {
            labelView.text = item.label
            // Both weights are set on every bind, because a recycled holder may still show the
            // bold of an earlier first-of-day column.
            labelView.setTypeface(null, if (item.isSelected) Typeface.BOLD else Typeface.NORMAL)
            iconView.setImageDrawable(item.icon)
            infoView.text = item.info
        }
    }

    /**
     * One column: at [startMillis] the weather shows [iconRes], under the time [label], with [info]
     * (temperature and precipitation, or the sunrise/sunset mark). [point] is the hourly forecast
     * it was made from, if any. The first column of each new day is [isSelected].
     */
    class HourlyWeatherItem(
        val startMillis: Long,
        context: Context,
        val iconRes: Int,
        val label: CharSequence,
        val info: CharSequence,
        val point: HourlyWeatherDataPoint? = null
    ) {
        /**
         * This is false unless set after the item is built, and submitItems treats a change in it
         * as a content change.
         */
        var isSelected = false

        /**
         * The drawable is resolved once, here, and may be null. Binding reuses it rather than
         * loading it again.
         */
        val icon: Drawable? = ContextColors.getDrawable(context, iconRes)
    }
}
