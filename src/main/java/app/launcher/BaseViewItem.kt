package app.launcher

import android.view.View
import dralalio.launcher.core.AppComponent

/**
 * A list item of the home screen that is bound to view holders of type [VH]; [stableId] is its
 * fixed id in the list and [position] where it stands.
 */
abstract class BaseViewItem<VH : AppListAdapter2.BaseViewHolder>(
    val app: AppComponent,
    viewType: Int,
    val stableId: Long,
    private val initialPosition: Int
) : ListItemBase(app, viewType) {

    open fun position(): Int = initialPosition

    open fun getClockStyle(): ClockType = ClockType.CLOCK

    open fun onClick(vs: VH, view: View) {}

    open fun onLongClick(vs: VH, view: View): Boolean = false
}
