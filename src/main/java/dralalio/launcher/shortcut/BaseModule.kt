/*
 * Wraps an activity component as a launcher list item. The constructor hands ItemInfo the
 * component's package and user plus an EntryKey built from the given id and 5, and the init block
 * then sets the visible label. Two nested subclasses load the icon, one from an ActivityInfo
 * through PackageManager and one from a LauncherActivityInfo, and both pass it through adaptIcon,
 * which badges it for the container's user. Opening the item directly is not supported and throws.
 */
package dralalio.launcher.shortcut

import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.ComponentKey
import app.launcher.EntryKey
import app.launcher.ItemInfo
import app.launcher.ListItemBase
import app.launcher.PackageUser
import dralalio.launcher.core.AppEnvironment
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.ListItem

/**
 * List item for an activity component, shown with its label and badged icon.
 */
abstract class BaseModule(
    analytics: AppEnvironment,
    key: ComponentKey,
    label: CharSequence,
    id: Int,
    private val iconFactory: IconBitmapFactory,
) : ItemInfo(analytics, PackageUser(key.packageName, key.user), EntryKey(id, 5)) {

    private val componentKey = key

    protected fun adaptIcon(icon: Drawable): Drawable = iconFactory.applyBadge(icon, container.user)

    /**
     * Always throws UnsupportedOperationException, so this item cannot be opened through the
     * generic open path.
     */
    override fun onOpen(launcher: AppComponent, windowEvent: View, image: ListItemBase, savedInstanceState: Bundle?) {
        throw UnsupportedOperationException()
    }

    init {
        initLabels(id, label)
    }

    fun getComponentInfo() = componentKey

    fun initLabels(id: Int, label: CharSequence) {
        // Passing the label through toString keeps only its characters, so any span styling on the
        // CharSequence is lost.
        updateLabel(id, label.toString(), "#", null, 0, ListItem.initial(), 0, 0)
    }

    class ActivityInfoShortcut(
        analytics: AppEnvironment,
        private val activityInfo: ActivityInfo,
        private val packageManager: PackageManager,
        id: Int,
        iconFactory: IconBitmapFactory
    ) : BaseModule(analytics, ComponentKey(activityInfo.packageName, activityInfo.name, analytics.analytics2.user),
        label = activityInfo.loadLabel(packageManager), id, iconFactory) {

        /**
         * Loads the icon from PackageManager on every call and then badges it.
         */
        override fun createIcon(): Drawable = adaptIcon(activityInfo.loadIcon(packageManager))
    }

    class LauncherActivityShortcut(    analytics: AppEnvironment,
                                       private val launcherInfo: LauncherActivityInfo,
                                       id: Int,
                                       iconFactory: IconBitmapFactory) :
        BaseModule(analytics, ComponentKey(launcherInfo), launcherInfo.label, id, iconFactory) {

        /**
         * Requests the icon at the current display density so it matches the screen.
         */
        override fun createIcon(): Drawable = adaptIcon(launcherInfo.getIcon(app.displayMetrics.densityDpi))
        fun getActivityInfo(): LauncherActivityInfo = launcherInfo
    }
}
