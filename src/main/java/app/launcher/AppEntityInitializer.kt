package app.launcher

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.icon.IconEntry
import dralalio.launcher.icon.IconSource2

/**
 * Fills the rows of the App table (HiddenItem) from the system's launcher activities: label and its normalized
 * form, icon and icon color, flags, version and dates. [components] is the order the initial list keeps
 * (their rank is their place in it); [loadTime] is stored as the date a new row was added.
 */
class AppEntityInitializer(
    private val core: FullCoreComponent,
    private val components: List<ComponentName> = emptyList(),
    private val loadTime: Long = System.currentTimeMillis(),
    private val labelFormatter: LabelFormatter = LabelFormatter(core)
) {

    private val packageManager: PackageManager = core.context.packageManager

    /** A new row for [info]; null when the activity's package can't be read. [index] is its place in the list. */
    fun createEntity(info: LauncherActivityInfo, index: Int, loadIcon: Boolean): HiddenItem? {
        return try {
            val item = HiddenItem(
                packageName = info.componentName.packageName,
                className = info.componentName.className,
                user = core.analytics2.serialFor(info.user),
                addedToDbDate = loadTime
            )
            // Rank is the 1-based place in components when listed, else index. For example, the
            // third listed component gets rank 3.
            val position = components.indexOf(info.componentName)
            item.rank = if (position >= 0) position + 1 else index
            fill(info, item, loadIcon)
            item
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * The row of [info] after a package change: a new one, or [existing] read again keeping its id, usage, rank,
     * custom label and custom icon. Unless [force], an unchanged version keeps the stored label and icon.
     */
    fun updateApp(info: LauncherActivityInfo, existing: HiddenItem?, force: Boolean): HiddenItem {
        if (existing == null) {
            // A new row here gets index 0. Unlike createEntity it throws rather than returning
            // null when the package can't be read.
            return createEntity(info, 0, true) ?: throw PackageManager.NameNotFoundException(info.componentName.packageName)
        }
        // Throws NameNotFoundException when the package is gone.
        val versionCode = packageInfo(info).longVersionCode
        // With force, label and icon are read again even for the same version.
        val unchanged = !force && versionCode == existing.versionCode
        val customLabel = existing.flags and FLAG_CUSTOM_LABEL != 0
        val customIcon = existing.flags and FLAG_CUSTOM_ICON != 0
        // Only the custom label, custom icon and hidden bits (0x100, 0x200) carry over. The system
        // flag is recomputed by fill, and the archived flag is cleared.
        val item = HiddenItem(
            id = existing.id,
            packageName = existing.packageName,
            className = existing.className,
            user = existing.user,
            flags = existing.flags and (FLAG_CUSTOM_LABEL or FLAG_CUSTOM_ICON or FLAG_HIDDEN_MASK),
            icon = existing.icon,
            iconColor = existing.iconColor,
            addedToDbDate = existing.addedToDbDate,
            label = existing.label,
            normalizedLabel = existing.normalizedLabel,
            usage = existing.usage,
            rank = existing.rank
        )
        // A custom label or icon is never overwritten here. With loadLabel false, the stored label
        // and normalizedLabel stay.
        fill(info, item, loadIcon = !unchanged && !customIcon, loadLabel = !unchanged && !customLabel)
        return item
    }

    /** Sets the label of [entity]: [label] as a custom label, or the activity's own label for null. */
    fun applyLabel(info: LauncherActivityInfo, entity: HiddenItem, label: String? = null) {
        if (label != null) {
            entity.label = label
            entity.flags = entity.flags or FLAG_CUSTOM_LABEL
        } else {
            entity.label = info.label.toString()
            entity.flags = entity.flags and FLAG_CUSTOM_LABEL.inv()
        }
        // Always recomputed from the label just set, so label and normalizedLabel stay in step.
        entity.normalizedLabel = labelFormatter.format(entity.label)
    }

    /** Reads the icon of [entity] again, unless it has a custom icon. */
    fun refreshIcon(info: LauncherActivityInfo, entity: HiddenItem) {
        if (entity.flags and FLAG_CUSTOM_ICON != 0) return
        setIcon(entity, info.getIcon(0), info)
    }

    /** Reads the system flags of [entity] again (system app). */
    fun refreshAppFlags(info: LauncherActivityInfo, entity: HiddenItem) {
        entity.flags = appFlags(info.applicationInfo, entity.flags)
    }

    /** Sets the icon an icon pack gave as the custom icon of [entity]; null restores the activity's icon. */
    fun applyCustomIcon(info: LauncherActivityInfo, entity: HiddenItem, source: IconSource2?) {
        // Only an IconEntry source carries an icon. Any other source, or null, clears the custom
        // flag and restores the activity's icon.
        val icon = (source as? IconEntry)?.icon
        if (icon == null) {
            entity.flags = entity.flags and FLAG_CUSTOM_ICON.inv()
            setIcon(entity, info.getIcon(0), info)
        } else {
            entity.flags = entity.flags or FLAG_CUSTOM_ICON
            setIcon(entity, icon, info, source)
        }
    }

    /** Marks [entity] as archived (its activity is gone but the row is kept) or not. */
    fun setArchived(entity: HiddenItem, archived: Boolean) {
        entity.flags = if (archived) entity.flags or FLAG_ARCHIVED else entity.flags and FLAG_ARCHIVED.inv()
    }

    private fun fill(info: LauncherActivityInfo, item: HiddenItem, loadIcon: Boolean, loadLabel: Boolean = true) {
        val packageInfo = packageInfo(info)
        item.versionCode = packageInfo.longVersionCode
        item.installDate = packageInfo.firstInstallTime
        item.lastUpdatedDate = packageInfo.lastUpdateTime
        item.categories = info.applicationInfo.category
        // Keeps all other bits of flags and sets or clears only FLAG_SYSTEM.
        item.flags = appFlags(info.applicationInfo, item.flags)
        if (loadLabel) applyLabel(info, item)
        if (loadIcon) setIcon(item, info.getIcon(0), info)
    }

    private fun packageInfo(info: LauncherActivityInfo) =
        packageManager.getPackageInfo(info.componentName.packageName, 0)

    private fun appFlags(appInfo: ApplicationInfo, flags: Int): Int {
        // An updated system app also counts as a system app.
        val system = appInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        return if (system) flags or FLAG_SYSTEM else flags and FLAG_SYSTEM.inv()
    }

    private fun setIcon(entity: HiddenItem, icon: Drawable, info: LauncherActivityInfo, source: IconSource2? = null) {
        val manager = core.iconManager
        // the icon pack's icon for the app when the pack has one, else the app's own
        val data = manager.iconBitmapFactory.getLauncherIcon(info, entity, manager.loadIconPackOnce(), source, manager.useRoundIcons, manager.isAdaptive)
            ?: manager.iconBitmapFactory.getIconData(icon, info.user, manager.isAdaptive)
        // Without bitmap data the icon is stored as an empty array, never null.
        entity.icon = data.data ?: ByteArray(0)
        entity.iconColor = data.hash
    }

    private companion object {
        const val FLAG_SYSTEM = 0x8
        const val FLAG_CUSTOM_LABEL = 0x10
        const val FLAG_CUSTOM_ICON = 0x40
        const val FLAG_ARCHIVED = 0x80
        const val FLAG_HIDDEN_MASK = 0x100 or 0x200
    }
}
