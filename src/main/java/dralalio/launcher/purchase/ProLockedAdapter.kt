/*
 * Shows a flat list of items, each in a plain TextView whose text size or clickability follows the
 * item's view type. submitItems swaps the whole list and redraws everything, while stable ids come
 * from each item's id, so ids must be unique within one list. A countdown item keeps itself
 * current by reposting a one-second ticker on its view; binding and recycling remove any earlier
 * ticker, so it never writes into a view that now shows another item.
 */
package dralalio.launcher.purchase

import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.BaseActivity

/**
 * The list of the locked pro screen: a countdown of the running promotion, the benefits and upcoming features,
 * headings and link buttons.
 */
class ProLockedAdapter(
    private val appComponent: AppComponent,
    private val activity: BaseActivity
) : RecyclerView.Adapter<ProLockedAdapter.Holder>() {

    enum class PromotionKind { BENEFIT, WIP }

    /**
     * The id doubles as the RecyclerView stable id.
     */
    sealed class Item(val id: Int)

    class CountdownItem(id: Int, val summary: CharSequence, val icon: Drawable?, val endTime: Long) : Item(id)

    class SectionItem(id: Int, val header: CharSequence, val kind: PromotionKind) : Item(id)

    class TextItem(id: Int, val text: CharSequence) : Item(id)

    class ButtonItem(id: Int, val text: CharSequence, onClickFunction: () -> Unit) : Item(id) {
        val onClick = ClickAction(onClickFunction)
    }

    /** A tap action that can be put on a view. */
    class ClickAction(private val function: () -> Unit) {
        fun attach(view: View) {
            view.setOnClickListener { function() }
        }
    }

    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView) {
        var ticker: Runnable? = null
    }

    private var items: List<Item> = emptyList()

    init {
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<Item>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id.toLong()

    /**
     * These numbers are read back in onCreateViewHolder: 2 for text gets 20 sp, 3 for buttons is
     * made clickable, and 0 and 1 get 16 sp.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is CountdownItem -> 0
        is SectionItem -> 1
        is TextItem -> 2
        is ButtonItem -> 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val density = parent.resources.displayMetrics.density
        val view = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // With a density of 2.0 the padding is 32 px at the sides and 16 px above and below.
            val padding = (16 * density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = padding
            when (viewType) {
                2 -> setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                3 -> isClickable = true
                else -> setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.textView
        // Holders are reused, so the previous ticker, click listener and icon are cleared before
        // the new item is bound.
        holder.ticker?.let { view.removeCallbacks(it) }
        holder.ticker = null
        view.setOnClickListener(null)
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        when (val item = items[position]) {
            is CountdownItem -> {
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null)
                val ticker = object : Runnable {
                    override fun run() {
                        // Remaining time is clamped at zero and shown in seconds: 3,725,000 ms
                        // left gives 3725 s, formatted as 1:02:05.
                        val left = (item.endTime - System.currentTimeMillis()).coerceAtLeast(0L)
                        view.text = "${item.summary}\n${DateUtils.formatElapsedTime(left / 1000)}"
                        // Posting stops once the end is reached, leaving 00:00 on screen.
                        if (left > 0) {
                            view.postDelayed(this, 1000)
                        }
                    }
                }
                holder.ticker = ticker
                // Runs once right away so the text is filled before the first second passes.
                ticker.run()
            }
            is SectionItem -> {
                view.text = item.header
                view.alpha = if (item.kind == PromotionKind.WIP) 0.7f else 1f
            }
            is TextItem -> view.text = item.text
            is ButtonItem -> {
                view.text = item.text
                ViewAttachFunction(view, item)
            }
        }
    }

    override fun onViewRecycled(holder: Holder) {
        // Stops the countdown of a view that is leaving the screen.
        holder.ticker?.let { holder.textView.removeCallbacks(it) }
        holder.ticker = null
    }
}
