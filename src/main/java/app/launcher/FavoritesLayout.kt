package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.TypedValue
import android.view.WindowInsets
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

/**
 * The measures of the home screen: window insets, the root height, the height of the favorites cell (the clock
 * and agenda on top of the list). Listeners hear when any of them changes.
 */
class FavoritesLayout(private val context: Context, private val preferences: SharedPreferences) {

    interface LayoutListener {
        fun onLayoutChanged(layout: FavoritesLayout)
    }

    private val listeners = CopyOnWriteArrayList<LayoutListener>()

    private var topInset = 0
    private var bottomInset = 0
    private var rootHeight = 0
    private var cellSize = 0

    /** Bottom inset of the gesture navigation area. */
    var gestureBottomInset = 0
        private set

    val density: Float get() = context.resources.displayMetrics.density

    val screenHeight: Int get() = if (rootHeight > 0) rootHeight else context.resources.displayMetrics.heightPixels

    val actionBarHeight: Int
        get() {
            val value = TypedValue()
            return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
            } else {
                (56 * density).toInt()
            }
        }

    /** Where the list's content starts: under the status bar and the favorites cell. */
    val contentTop: Int get() = topInset + cellSize

    /** The height left for the list under the favorites cell. */
    val availableHeight: Int get() = max(0, screenHeight - bottomInset - contentTop)

    fun addListener(listener: LayoutListener, notifyNow: Boolean) {
        if (!listeners.contains(listener)) listeners.add(listener)
        if (notifyNow) listener.onLayoutChanged(this)
    }

    fun removeListener(listener: LayoutListener) {
        listeners.remove(listener)
    }

    /** Takes the system bar insets; true when they changed. */
    fun applyInsets(insets: WindowInsets): Boolean {
        val top: Int
        val bottom: Int
        val gesture: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            top = bars.top
            bottom = bars.bottom
            gesture = insets.getInsets(WindowInsets.Type.systemGestures()).bottom
        } else {
            @Suppress("DEPRECATION")
            top = insets.systemWindowInsetTop
            @Suppress("DEPRECATION")
            bottom = insets.systemWindowInsetBottom
            gesture = bottom
        }
        if (top == topInset && bottom == bottomInset && gesture == gestureBottomInset) return false
        topInset = top
        bottomInset = bottom
        gestureBottomInset = gesture
        notifyChanged()
        return true
    }

    fun topInset(): Int = topInset

    fun bottomInset(): Int = bottomInset

    fun density(): Float = density

    fun maxTopScrimHeight(): Int = screenHeight / 8

    fun maxBottomScrimHeight(): Int = screenHeight / 6

    fun setRootHeight(height: Int) {
        if (height == rootHeight) return
        rootHeight = height
        notifyChanged()
    }

    fun setCellSize(size: Int) {
        if (size == cellSize) return
        cellSize = size
        notifyChanged()
    }

    /** The height of the favorites cell; the list scrolls sections to just under it. */
    fun getFavoritesHeight(): Int = contentTop

    /** Pixels per dp of widget sizes. */
    fun getScale(): Float = density

    private fun notifyChanged() {
        for (listener in listeners) listener.onLayoutChanged(this)
    }
}
