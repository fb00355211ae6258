package dralalio.launcher.shortcut

import android.content.Intent
import dralalio.launcher.core.FullCoreComponent

/** Makes a shortcut row of a legacy (pre-Oreo) install-shortcut intent. */
class LegacyShortcutConverter(launcher: FullCoreComponent) {

    private val mapper = LauncherShortcuts(launcher)

    /**
     * Builds the shortcut row only; complete is the separate step that gives it its icon.
     */
    fun convert(data: Intent): ShortcutEntity = mapper.fromInstallIntent(data)

    /** Gives [entity] its icon; with [useDefaultIcon] a shortcut without one gets none rather than a link icon. */
    fun complete(entity: ShortcutEntity, useDefaultIcon: Boolean) {
        mapper.applyIcon(entity, null, useDefaultIcon)
    }
}
