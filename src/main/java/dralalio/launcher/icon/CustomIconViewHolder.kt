/*
 * Binds one IconInfo into a HomeTile. The label is the resource name split into spaced words,
 * computed lazily once. The icon comes from IconSource's cache when possible, or else from a
 * coroutine whose job is stored on the holder. A click also hands the IconInfo to IconSource.
 */
package dralalio.launcher.icon

import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LazyUtils
import dralalio.launcher.util.StringCaseFormatter
import common.BlacklistEntry
import app.launcher.HomeTile
import app.launcher.ItemAdapter
import app.launcher.AppListAdapter2
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CustomIconViewHolder(component: AppComponent, private val iconSource: IconSource, val iconInfo: IconInfo) : BlacklistEntry(component, 15) {
    private val label: CharSequence by LazyUtils.create { StringCaseFormatter.spaceWords(iconInfo.resourceName, false) }

    override fun onClick(holder: AppListAdapter2.BaseViewHolder, view: View) {
        super.onClick(holder, view)
        iconSource.attachInfo(iconInfo)
    }

    override fun onBindViewHolderInternal(holder: AppListAdapter2.BaseViewHolder) {
        require(holder is HomeTile)

        val resourceId = iconInfo.resourceId
        val iconDrawable = iconSource.getCachedDrawable(resourceId)

        holder.titleView.text = label

        // If applyCachedIcon returns true, no load is started.
        if (holder.applyCachedIcon(iconDrawable)) return

        // The weak reference keeps the pending coroutine from holding a recycled holder alive.
        val weakRef = WeakReference(holder as HomeTile)
        val job = launcher.launch {
            val result = iconSource.loadIcon(iconInfo.resourceId) ?: return@launch
            // A null load result exits quietly, and the isActive check skips the update if the job
            // was cancelled during loading.
            if (isActive) weakRef.get()?.setIcon(result)
        }
        holder.setLoadJob(job)
    }
}
