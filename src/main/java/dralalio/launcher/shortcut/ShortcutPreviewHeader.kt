/*
 * Shows one application's label and badged icon as a pinned list header. The label is loaded and
 * formatted once at construction, and the formatted text becomes this item's alphabetical
 * scrollbar section. Binding sets the label at once and loads the icon in a coroutine away from
 * the calling thread.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.scrollbar.ListItem
import app.launcher.AppListAdapter2
import app.launcher.BaseIconPreference
import app.launcher.LabelFormatter
import app.launcher.ListItemBase
import app.launcher.PackageUser
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShortcutPreviewHeader(
    launcher: AppComponent,
    private val pm: PackageManager,
    private val info: ApplicationInfo,
    private val user: PackageUser,
    labelFormatter: LabelFormatter,
    private val iconCache: IconBitmapFactory
) : ListItemBase(launcher, 24) { // 24: view type of the shortcut preview header

    override val isPinned = true

    /**
     * Loaded through PackageManager on whichever thread constructs this item.
     */
    val label = info.loadLabel(pm).toString()
    val formattedLabel = labelFormatter.format(label)
    override val scrollbarState: ListItem = AlphabetSection(formattedLabel)

    override fun onBindViewHolderInternal(holder: AppListAdapter2.BaseViewHolder) {
        // Throws ClassCastException if given any other holder type.
        val item = holder as BaseIconPreference
        // Held weakly so the running icon job does not keep the holder reachable.
        val weakRef = WeakReference(item)
        item.labelView.text = label
        val future = launcher.launch {
            val icon = withContext(Dispatchers.IO) {
                iconCache.applyBadge(
                    info.loadIcon(pm),
                    user.user
                )
            }
            // Skips setting the icon if the job was cancelled while it loaded.
            if (isActive) {
                weakRef.get()?.setIcon(icon)
            }
        }
        item.setLoadJob(future)
    }
}
