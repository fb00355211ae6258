package dralalio.launcher.dialog

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import launcher.setVisibleOrGone

/**
 * Container with RecyclerView and header
 *
 * @param host is the [DialogHost] instance for this view
 * @param model is the [BaseModule] instance for this
 *  view
 * @param title is a textual caption shown in the header; the
 *  header text is hidden when it is empty
 * @param isProUser is passed to the visibility of the pro badge
 */
open class RecyclerBottomSheet<out Model : BaseModule>(
    host: DialogHost,
    model: Model,
    title: CharSequence,
    isProUser: Boolean
) : BottomSheetDialogBase<Model>(host, model, R.layout.dialog_sheet_recycler_view)
{
    /**
     * Resource id 0 means no title; the empty string then hides the header text.
     */
    constructor(
        host: DialogHost,
        model: Model,
        @StringRes title: Int = 0,
        isProUser: Boolean = false
    ) : this(host, model, if (title != 0) host.uiConnection.getString(title) else "", isProUser)

    private val headerText = sheetContainer.findViewById<TextView>(R.id.header_text_view)
    protected val recyclerView = sheetContainer.findViewById<RecyclerView>(R.id.recycler_view)
    private val headerView = sheetContainer.findViewById<View>(R.id.header_view)
    private val footerView = sheetContainer.findViewById<View>(R.id.pro_badge)

    init {
        val bottomButtonView = sheetContainer.findViewById<TextView>(R.id.bottom_button)

        // Initialize list
        recyclerView.layoutManager = LinearLayoutManager(controller)

        // Hide or initialize text header
        if (title.isNotEmpty()) {
            headerText.visibility = View.VISIBLE
            headerText.text = title
        } else {
            headerText.visibility = View.GONE
        }

        // Mark the header as selected while the list is scrolled away from the top
        if(headerView != null) {
            // Only attached when the layout has a header view, since findViewById returns null
            // otherwise.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    updateDividerState()
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                }
            })
        }

        // The pro badge is optional in the layout, so a null view is skipped.
        if(footerView != null) {
            footerView.setVisibleOrGone(isProUser)
        }
    }

    private fun updateDividerState() {
        // canScrollVertically(-1) is true when the list is scrolled away from its first item.
        headerView?.isSelected = recyclerView.canScrollVertically(-1)
    }

    /**
     * False makes applySheetState collapse the sheet rather than expand it.
     */
    override val shouldApplyTopInset: Boolean get() = false

    /**
     * Navigation bar padding goes on the list, so its last items scroll clear of the bar.
     */
    override val scrollTarget: View get() = recyclerView
}
