package app.launcher

import android.view.View
import dralalio.launcher.core.AppComponent

/**
 * A row of the home list that is bound to view holders of type [VH]; [stableId] is its fixed id
 * in the list and [position] where it stands. A long press on one of its views reaches
 * [onLongClick].
 */
abstract class BaseViewItem<VH : AppListAdapter2.BaseViewHolder>(
    val app: AppComponent,
    viewType: Int,
    val stableId: Long,
    private val initialPosition: Int
) : ListItemBase(app, viewType, stableId) {

    open fun position(): Int = initialPosition

    open fun getClockStyle(): ClockType = ClockType.CLOCK

    open fun onLongClick(vs: VH, view: View): Boolean = false

    /**
     * The cast is not checked here; a holder of another type fails with ClassCastException once a
     * subclass's onLongClick uses it as VH.
     */
    @Suppress("UNCHECKED_CAST")
    override fun handleLongTap(holder: AppListAdapter2.BaseViewHolder, view: View): Boolean =
        onLongClick(holder as VH, view)
}
