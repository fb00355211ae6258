package app.launcher

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import actions.ActionsDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity

class ReplyDialogViewHolder(
    private val controller: AppComponent,
    private val activity: HomeActivity
) {
    /**
     * Every view is looked up once, under action_root_view, when the holder is built, so that
     * layout must already hold these ids.
     */
    val rootView = activity.findRootView().findViewById<View>(dralalio.launcher.R.id.action_root_view)
    val dialogView = rootView.findViewById<ViewGroup>(dralalio.launcher.R.id.dialog)
    val maxHeightLayout = rootView.findViewById<ViewGroup>(dralalio.launcher.R.id.max_height_layout)
    val recyclerView = rootView.findViewById<RecyclerView>(dralalio.launcher.R.id.recycler_view)
    val replyEditText = rootView.findViewById<EditText>(dralalio.launcher.R.id.reply_edit_text)
    val headerView = rootView.findViewById<View>(dralalio.launcher.R.id.header_view)

    // The names the actions dialog reads them by.
    /** The dialog sheet: moved to the tapped item, sized to the layout's clamped height. */
    val contentContainer: ViewGroup get() = dialogView
    /** The sheet as it is measured and shown once laid out. */
    val contentContainer2: ViewGroup get() = dialogView
    val actionList: RecyclerView get() = recyclerView
    /** The header above the list: selected (its divider shown) while the list is scrolled. */
    val divider: View get() = headerView
    val editText: EditText get() = replyEditText

    init {
        recyclerView.layoutManager = LinearLayoutManager(controller.context, LinearLayoutManager.VERTICAL, false)
        replyEditText.typeface = controller.editor.fontSet.pickTypeface(false, true)

        if (FeatureFlags.materialMargins.isEnabled()) {
            // Margins change only with the flag on; otherwise the layout keeps its inflated
            // margins.
            val p = maxHeightLayout.layoutParams as ViewGroup.MarginLayoutParams
            val margin = DimensionUtils.dimenPx(activity, dralalio.launcher.R.dimen.material8)
            p.marginStart = margin
            p.marginEnd = margin
            // Assigning the params back makes the view apply the new margins; editing the object
            // alone requests no layout.
            maxHeightLayout.layoutParams = p
        }
    }

    /** A message to send (from a quick reply action) goes into the reply field. */
    fun showMessage(text: CharSequence) = setReplyText(text)

    /**
     * Does nothing unless the presenter is an ActionsDialog; a null text is passed on as it is.
     */
    fun setReplyText(replyText: CharSequence?) {
        (activity.presenter as? ActionsDialog)?.setInputText(replyText)
    }
}
