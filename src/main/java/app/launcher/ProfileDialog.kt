/*
 * Shows a dialog that lists saved profiles in a RecyclerView, with tiles that apply, delete or add
 * a profile. DialogModel registers itself with the dialog manager and creates the ProfileDialog,
 * which inflates its layout, caps its height and gives the profile list to ProfileAdapter. The
 * adapter picks a view holder from each item's layout type, and tile clicks call back into the
 * dialog. For apply and add, the dialog dismisses itself and runs the work in the component's
 * coroutine scope, building tasks and feeds on the IO dispatcher before handing results to the
 * model manager.
 */
package app.launcher

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ItemAdapter.BaseViewHolder
import app.launcher.ItemAdapter.Diffable
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.InflatingSheet
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileDialog(
        host: DialogHost,
        model: DialogModel
) : InflatingSheet<ProfileDialog.DialogModel>(host, model){
    override val layoutResId = R.layout.profile_dialog

    private val component get() = coreHost
    private val container get() = rootContainer

    private fun inflateLayout(): ViewGroup = createContainer()

    private val adapter = ProfileAdapter(this, model.profiles)
    /**
     * Property initializers run in declaration order, so root must be inflated here before content
     * and recyclerView look up views inside it.
     */
    private val root: ViewGroup = inflateLayout()
    // Falls back to the root when the layout has no separate dialog container
    private val content: ViewGroup = root.findViewById(R.id.dialog) ?: root
    private val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)

    /**
     * The cast requires content, or root when the layout has no dialog id, to be a MaxLayout; any
     * other view type throws ClassCastException during construction.
     */
    init {
        (content as MaxLayout).maxHeight = component.dimens.maxDialogHeight
    }

    init {
        recyclerView.adapter = adapter
    }

    override fun onContentReady(){}

    fun deleteProfile(item: ProfileItem){
        // Runs on the IO dispatcher in the component's scope and passes the tile's whole Task.
        component.launch(Dispatchers.IO) {
            component.taskerIntegration.saveShortcut(item.details)
        }
    }

    override fun onClose() {
        super.onClose()
        // Fades the root to transparent over 250 ms and detaches it from the container only when
        // the animation ends, so the view stays visible while it fades.
        root.animate().alpha(0f)
                .setDuration(250L)
                .setInterpolator(ViewAnimations.linearOutSlowInInterpolator)
                .withEndAction { container.removeView(root) }
    }

    fun applyProfile(item: ProfileItem){
        // The dialog is dismissed first; the remaining work runs in the component's scope rather
        // than the dialog's.
        dismiss()
        component.launch {
            // Creating the feed and collecting its component names both run on IO; only the
            // resulting list returns to the calling coroutine.
            val components = withContext(Dispatchers.IO) {
                componentNames(component.feeds.createFeed(item.details.getFeedType(), false).items)
            }
            // The request carries the profile label plus a bundle holding the task uuid, the
            // model's enabled flag and the component names under the keys "uuid", "enable" and
            // "components".
            component.modelManager.dispatcher.post(
                    RefreshRequest(
                            item.label,
                            Bundle().apply {
                                putString("uuid", item.details.getUuid())
                                putBoolean("enable", model.enabled)
                                putStringArrayList("components", components)
                            })
            )
        }
    }

    fun addProfile(){
        dismiss()
        component.launch {
            // The feed is built from the new task's own feed type, so the task must exist first;
            // both come back as a pair and are destructured here.
            val (task, feed) = withContext(Dispatchers.IO){
                val task = component.taskerIntegration.createRandomTask()
                task to component.feeds.createItemFeed(task.getFeedType())
            }
            component.modelManager.setScreenDefault(
                    ProfileTask(
                            component,
                            task,
                            feed
            ))
        }
    }

    class DialogModel(
            private val component: AppComponent,
            val enabled: Boolean,
            val profiles: List<ProfileItem>
    ) : dralalio.launcher.dialog.DialogModel(){
        private var active = false

        override fun isCancelable() = active

        init {
            // Every model instance registers itself as soon as it is constructed.
            component.dialogManager.register(this)
        }

        override fun onReset() {
            component.modelManager.refresh()
        }

        override fun createModel(host: DialogHost) = ProfileDialog(host, this)
    }

    class ProfileAdapter(
            private val dialog: ProfileDialog,
            list: List<ProfileItem>
    ) : ItemAdapter<ProfileItem, BaseViewHolder<ProfileItem>>(
            ProfileItem::class.java,
            list
    ){
        /**
         * Matches on layout resource ids, which ProfileItem.type supplies: AddItem yields the add
         * tile, any other ProfileItem yields the default tile, and an unknown id throws
         * SwitchCaseException.
         */
        override fun createViewHolder(
                view: View,
                viewType: Int
        ): BaseViewHolder<ProfileItem> = when(viewType){
            R.layout.profile_tile_default -> DefaultTileHolder(dialog, view)
            R.layout.profile_tile_add -> AddTileHolder(dialog, view)
            else -> throw SwitchCaseException("Invalid layout for profiles dialog")
        }

    }

    class AddTileHolder(
            private val dialog: ProfileDialog,
            view: View
    ) : BaseViewHolder<ProfileItem>(view){
        /**
         * The add tile ignores the bound item and only routes clicks to addProfile.
         */
        override fun bind(item: ProfileItem) {
            itemView.setOnClickListener {
                dialog.addProfile()
            }
        }
    }

    class DefaultTileHolder(
            private val dialog: ProfileDialog,
            view: View
    ) : BaseViewHolder<ProfileItem>(view){
        private val headerView: TextView = view.findViewById(R.id.header_text_view)
        private val contentView: TextView = view.findViewById(R.id.content_text_view)
        private val deleteView: ImageView = view.findViewById(R.id.delete_image_view)

        override fun bind(item: ProfileItem) {
            itemView.setOnClickListener {
                dialog.applyProfile(item)
            }
            headerView.text = item.label
            // Formats the creation time as a numeric date with year and time, then inserts it into
            // the created-at string resource.
            contentView.text = DateUtils.formatDateTime(
                    itemView.context,
                    item.details.getCreationTime(),
                    DateUtils.FORMAT_SHOW_DATE or
                            DateUtils.FORMAT_SHOW_TIME or
                            DateUtils.FORMAT_SHOW_YEAR or
                            DateUtils.FORMAT_NUMERIC_DATE
            ).let {
                itemView.resources.getString(R.string.profile_dialog_created_at, it)
            }
            // The delete icon has its own listener, so tapping it deletes without triggering the
            // tile's apply click.
            deleteView.setOnClickListener {
                dialog.deleteProfile(item)
            }
        }

    }

    open class ProfileItem(
            val label: String,
            val details: Task
    ) : Diffable<ProfileItem>{
        override val type get() = R.layout.profile_tile_default

        override fun compareTo(other: ProfileItem): Int {
            // The comparison is negated, so profiles sort in reverse of Task's order: if a.details
            // sorts before b.details, a.compareTo(b) is positive and a is placed after b.
            return -details.compareTo(other.details)
        }

        override fun areContentsSame(other: ProfileItem): Boolean {
            return label == other.label && details == other.details
        }

        override fun isSameItem(other: ProfileItem): Boolean {
           // Identity depends only on feed type and uuid, so a relabelled profile counts as the
           // same item whose contents changed.
           return details.getFeedType() == other.details.getFeedType()
                   && details.getUuid() == other.details.getUuid()
        }
    }

    /**
     * AddItem is a single shared instance with a placeholder Task; only its type differs from a
     * regular profile, selecting the add tile layout.
     */
    object AddItem : ProfileItem("add", Task(-1, "", 0, -1L, -1L)) {
        override val type = R.layout.profile_tile_add
    }
}
