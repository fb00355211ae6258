/*
 * Builds one selectable app row with a checkbox and an optional drag handle, using view type 11
 * for wide bounds and 10 otherwise. A click on the handle button plays a spring animation on the
 * row and shows a tutorial toast. Any other click hands this row to host and reports its entry and
 * current checked state to tutorialHost. The diff check compares isChecked and isHandleVisible, so
 * a change in either triggers a rebind.
 */
package app.launcher

import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import app.launcher.AppListAdapter2.CheckableViewHolder
import app.launcher.ItemHolders.Holder
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarEntry

class TouchBoundsItem(
    launcher: AppComponent,
    entry: AppEntry,

    private val tutorialHost: AppSelectionSection,

    var isChecked: Boolean,

    touchBounds: Long = ItemDefaults.touchBounds(entry),

    listItem: ScrollbarEntry = entry.listItem(),

    wideBounds: Boolean,

    val isHandleVisible: Boolean

): AppRow(
    launcher,
    if (wideBounds) 11 else 10,
    entry,
    touchBounds,
    listItem

), ItemClickListener {

    companion object

    private val springConfig = SpringConfig(0F).apply {
        damping = .5F
        stiffness = 150F
    }

    override fun onItemClick(holder: Holder, view: View) {
        when (view.id) {
            R.id.button_touch_bounds -> {
                showDragHandleTutorial(holder)
            }
            else -> {
                host.setLevel(this)
                tutorialHost.setItemSelected(entry, isChecked)
            }
        }
    }

    fun showDragHandleTutorial(holder: Holder) {
        SpringAnimator(holder.itemView, AnimationBase.TUTORIAL).run {
            applyConfig(springConfig)

            // The kick is ten times the platform's scaled minimum fling velocity, so it scales
            // with screen density.
            val velocity = ViewConfiguration
                .get(launcher.context)
                .scaledMinimumFlingVelocity
            setVelocity(velocity * 10f)
            setStartValue(0f)
            start()
        }
        Toast.makeText(context, R.string.tutorial_drag_handle, Toast.LENGTH_SHORT)
            .show()
    }

    override fun bindItem(holder: Holder) {
        // Throws IllegalArgumentException for any other holder type and smart-casts holder, so
        // checkTouchBounds and checkBox can be reached below.
        require(holder is CheckableViewHolder)

        super.bindItem(holder)

        // Set Drag Handle visibility
        holder.checkTouchBounds?.run {
            visibility = if (isHandleVisible) View.VISIBLE else View.GONE
        }

        // Update checkbox
        bindCheckbox(holder)
    }

    fun refreshChecked() {
        // Toggles the flag, except that a viewType of 11 forces true: a checked row of type 10
        // becomes unchecked, but one of type 11 stays checked.
        isChecked = !isChecked || viewType == 11
    }

    override fun bindCheckbox(holder: CheckableViewHolder) {
        holder.checkBox.isChecked = isChecked
    }

    //
    // Diff utils
    //

    override fun hasSameStateAndPosition(other: BlacklistEntry): Boolean =
        super.hasSameStateAndPosition(other)
            && other is TouchBoundsItem
            && other.isChecked == isChecked
            && other.isHandleVisible == isHandleVisible
}
