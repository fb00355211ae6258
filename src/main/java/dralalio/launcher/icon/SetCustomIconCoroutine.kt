/*
 * Produces a suspend block that, on the IO dispatcher, writes the chosen icon into the stored
 * record of an app shortcut or a shortcut item, logs the choice and schedules an upload. The work
 * collects its edits in an ItemChangeTracker. That tracker is the result of withContext, so
 * dispatchChanges runs only after the IO work finishes, back in the caller's context. A null
 * source is passed through as "no icon" and is logged through logError instead of addRecord.
 */
package dralalio.launcher.icon

import dralalio.launcher.shortcut.ShortcutItem
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.CustomIconUploadScheduler
import dralalio.launcher.util.SwitchCaseException
import app.launcher.AppEntityInitializer
import app.launcher.AppShortcut
import dralalio.launcher.icon.IconPackItem
import app.launcher.ItemChangeTracker
import app.launcher.logException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies [shapedIconResult] as the custom icon of [entity] in the background, records the choice
 * and then dispatches the resulting item changes.
 */
internal fun SetCustomIconCoroutine(
        iconPackManager: IconPackManager,
        shapedIconResult: IconSource2?,
        entity: IconPackItem
): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.IO) {
        val itemChange = ItemChangeTracker(iconPackManager.host)
        val logger = IconLoggerWrapper(iconPackManager.host.database.iconLogger)
        // The icon name is set only when the source is an IconEntry; for any other source the
        // record gets null.
        val iconPackName = (shapedIconResult as? IconEntry)?.info?.resourceName
        // When no pack is selected, the "~none~" placeholder is used, so both addRecord and
        // logError always receive a non-null pack name.
        val layerPackName = iconPackManager.prefs.selectedPackName ?: "~none~"

        // Any other IconPackItem subtype throws SwitchCaseException out of withContext, which
        // skips logging, the upload and dispatchChanges.
        when (entity) {
            is AppShortcut -> {
                val pm = iconPackManager.host.database.storage
                val entityInitializer = AppEntityInitializer(iconPackManager.host)
                // If the activity no longer resolves, nothing is applied or tracked for this item,
                // but the steps after the when still run.
                val activity = iconPackManager.host.launcherApps.resolveActivity(android.content.Intent().setComponent(entity.appInfo.componentName), entity.appInfo.user)
                activity?.let { activityInfo ->
                    try {
                        pm.getEntry(entity.info.id)?.let { info ->
                            entityInitializer.applyCustomIcon(activityInfo, info, shapedIconResult)
                            pm.deleteEntry(info)
                            val change = ItemChangeTracker.AppItemChange(entity, info)
                            itemChange.addChange(change, false)
                            shapedIconResult?.let { shaped ->
                                logger.addRecord(entity.info, shaped.packageName, iconPackName, info.icon, info.iconColor, layerPackName)
                            }
                        }
                    } catch (e: Exception) {
                        logException(e)
                    }

                }
            }
            is ShortcutItem -> {
                val pm = iconPackManager.host.database.shortcutDao
                val container = entity.container
                val mapper = ShortcutMapper(iconPackManager.host)
                try {
                    pm.getShortcutAt(entity.info.id)?.let { info ->
                        val bitmap = when (shapedIconResult) {
                            is IconPackSource -> (iconPackManager.prefs.getIconPack(shapedIconResult.packageName) as? ShortcutIconResolver)?.getShortcutDrawable(info)
                            is IconEntry      -> shapedIconResult.icon
                            else              -> null
                        }
                        // A null bitmap, for example from a pack that is not a
                        // ShortcutIconResolver, gives null icon data that applyIconData still
                        // receives.
                        val computedData = bitmap?.let { mapper.getIconCache().createIconData(it, container.user, false, true) }
                        mapper.applyIconData(info, computedData, iconPackManager.host.preferenceStore2)
                        pm.updateShortcut(info)
                        val change = ItemChangeTracker.ShortcutItemChange(entity, info)
                        itemChange.addChange(change, false)
                        // In the case above, neither addRecord nor logError runs, because the
                        // source is non-null but no data was computed.
                        if (shapedIconResult != null && computedData != null) {
                            logger.addRecord(
                                    entity.info,
                                    shapedIconResult.packageName,
                                    iconPackName,
                                    computedData.data,
                                    computedData.hash,
                                    layerPackName
                            )
                        }
                    }
                } catch (e: Exception) {
                    logException(e)
                }
            }
            else            -> throw SwitchCaseException(entity.toString())
        }
        // This runs whether or not the stored entry was found.
        if (shapedIconResult == null) {
            logger.logError(entity.info, layerPackName)
        }
        // The upload is enqueued on every path that does not throw, even when no change was
        // recorded.
        CustomIconUploadScheduler.enqueue(iconPackManager.context)
        itemChange
    }.dispatchChanges()
}
