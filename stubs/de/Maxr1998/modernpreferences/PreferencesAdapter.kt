// Stands in for ModernAndroidPreferences' PreferencesAdapter (de.Maxr1998.modernpreferences), which is not served
// here: shows the current PreferenceScreen in a RecyclerView, opens a sub-screen in place when its row is clicked
// and returns to the parent screen on goBack(). The library's row layouts can't be packaged from stubs/, so the
// rows are built in code.
package de.Maxr1998.modernpreferences

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps a stack of screens and always shows the last one: setRootScreen clears the stack and
 * unhooks the old screens' adapter, openScreen pushes a sub-screen and goBack pops it, and each of
 * these rebinds the whole list with notifyDataSetChanged. getItemCount reports 0 until a root is
 * set, so currentScreen (whose last() throws on an empty stack) is not read before then. Clicks
 * are looked up by the holder's position at click time and dropped at NO_POSITION. Header rows get
 * neither a click listener nor the selection animator. Every other bound row gets its own clone of
 * that animator.
 */
class PreferencesAdapter(root: PreferenceScreen? = null) : RecyclerView.Adapter<PreferencesAdapter.ViewHolder>() {

    private val screens = ArrayList<PreferenceScreen>()

    init {
        root?.let(::setRootScreen)
    }

    val currentScreen: PreferenceScreen
        get() = screens.last()

    fun setRootScreen(root: PreferenceScreen) {
        screens.forEach { it.adapter = null }
        screens.clear()
        root.adapter = this
        screens.add(root)
        notifyDataSetChanged()
    }

    fun isInSubScreen(): Boolean = screens.size > 1

    /** Hears of clicks on sub-screen rows: returning false keeps the adapter from opening the sub-screen itself. */
    interface Listeners {
        fun onItemClick(item: PreferenceScreen): Boolean
    }

    internal var listener: Listeners? = null
        private set
    private var selectionAnimator: android.animation.StateListAnimator? = null

    fun setListener(listener: Listeners?) {
        this.listener = listener
    }

    /** The state list animator the rows get (e.g. scaling down while pressed). */
    fun setSelectionAnimator(animator: android.animation.StateListAnimator?) {
        selectionAnimator = animator
        notifyDataSetChanged()
    }

    internal fun openScreen(screen: PreferenceScreen) {
        screen.adapter = this
        screens.add(screen)
        notifyDataSetChanged()
    }

    /** Returns to the parent screen; false when the root screen is shown already. */
    fun goBack(): Boolean {
        if (!isInSubScreen()) return false
        screens.removeAt(screens.lastIndex).adapter = null
        notifyDataSetChanged()
        return true
    }

    override fun getItemCount(): Int = if (screens.isEmpty()) 0 else currentScreen.size

    override fun getItemViewType(position: Int): Int = currentScreen[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(viewType, buildRow(parent.context, viewType))
        if (viewType != TYPE_HEADER) {
            holder.root.setOnClickListener {
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) currentScreen[position].performClick(holder)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        currentScreen[position].bindViews(holder)
        if (holder.type != TYPE_HEADER) holder.root.stateListAnimator = selectionAnimator?.clone()
    }

    class ViewHolder internal constructor(val type: Int, view: View) : RecyclerView.ViewHolder(view) {
        val root: ViewGroup = view as ViewGroup
        val iconFrame: View = view.findViewById(ID_ICON_FRAME)
        val icon: ImageView = view.findViewById(ID_ICON)
        val title: TextView = view.findViewById(ID_TITLE)
        val summary: TextView = view.findViewById(ID_SUMMARY)
        /** Holds the switch of a two-state preference, or the value of a seek bar. */
        val widgetFrame: FrameLayout = view.findViewById(ID_WIDGET_FRAME)
        /** Holds what shows under the title: the seek bar, or the expanded text. */
        val contentFrame: FrameLayout = view.findViewById(ID_CONTENT_FRAME)
    }

    companion object {
        internal const val TYPE_NORMAL = 0
        internal const val TYPE_HEADER = 1
        internal const val TYPE_SWITCH = 2
        internal const val TYPE_SEEK_BAR = 3
        internal const val TYPE_EXPANDABLE_TEXT = 4

        private val ID_ICON_FRAME = View.generateViewId()
        private val ID_ICON = View.generateViewId()
        private val ID_TITLE = View.generateViewId()
        private val ID_SUMMARY = View.generateViewId()
        private val ID_WIDGET_FRAME = View.generateViewId()
        private val ID_CONTENT_FRAME = View.generateViewId()

        private fun Context.dp(value: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

        private fun Context.themeResource(attr: Int): Int {
            val value = TypedValue()
            theme.resolveAttribute(attr, value, true)
            return value.resourceId
        }

        /** A row: icon, title over summary, widget on the end; below them the content (seek bar, text). */
        private fun buildRow(context: Context, viewType: Int): View {
            val header = viewType == TYPE_HEADER
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(context.dp(16), context.dp(if (header) 16 else 12), context.dp(16), context.dp(if (header) 4 else 12))
                if (!header) {
                    minimumHeight = context.dp(64)
                    setBackgroundResource(context.themeResource(android.R.attr.selectableItemBackground))
                }
            }
            val line = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val iconFrame = FrameLayout(context).apply { id = ID_ICON_FRAME }
            iconFrame.addView(ImageView(context).apply { id = ID_ICON }, FrameLayout.LayoutParams(context.dp(24), context.dp(24)))
            line.addView(iconFrame, LinearLayout.LayoutParams(context.dp(56), ViewGroup.LayoutParams.WRAP_CONTENT))
            val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(TextView(context).apply {
                id = ID_TITLE
                if (header) {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    setTextColor(context.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent)).run {
                        getColor(0, currentTextColor).also { recycle() }
                    })
                } else {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                }
            })
            texts.addView(TextView(context).apply {
                id = ID_SUMMARY
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                alpha = 0.7f
                visibility = View.GONE
            })
            line.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            line.addView(FrameLayout(context).apply { id = ID_WIDGET_FRAME }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(FrameLayout(context).apply { id = ID_CONTENT_FRAME }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return row
        }
    }
}
