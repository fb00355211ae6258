/*
 * Represents a whole Sesame shortcut as a pinnable launcher list item, keyed by the caller's id
 * with entry type 3. Except for suggestion and appComponent shortcuts, construction looks up the
 * owning app's name in the package table. It then binds the shortcut's plain label. Icons come
 * from a fixed view for suggestions, from stored icon bytes for quick-search entries, or from a
 * badged contact-style drawable. Opening launches nothing: it hands the shortcut to the widget
 * manager, and actions exposes only its call, sms and email actions.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.launcher.EntryKey
import app.launcher.ItemInfo
import app.launcher.ListItemBase
import app.launcher.PackageUser
import app.launcher.ScaleFactorView
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.LauncherUtil
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/** Whether non-adaptive icons get the adaptive shape (the icon shape setting). */
private fun SharedPreferences.shouldShowBadge(): Boolean =
        getBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", true)

class SesameShortcutInfo(
        core: CoreComponent,
        val shortcut: SesameShortcut,
        id: Int,
        private val iconDecorator: IconBitmapFactory
) : ItemInfo(
        core,
        PackageUser(shortcut.packageName ?: "ninja.sesame.app.edge", core.analytics2.user),
        EntryKey(id, 3)
) {

    companion object;

    // Null for suggestion and appComponent types. Otherwise it is the name on the first package
    // row matching this user's serial, or null when no row matches.
    val appLabel: String? = if(shortcut.type == "suggestion" || shortcut.type == "appComponent") {
        null
    } else {
        core.database
            .packageDao()
            .findByPackage(shortcut.packageName, core.analytics2.mySerialNumber)
            .firstOrNull()
            ?.name
        }

    init {
        // Construction runs database queries (see appLabel above), so it is expected to run off
        // the main thread.
        LauncherUtil.checkNotMainThread()
        bindLabel(id)
    }

    override fun createIcon(): Drawable? {
        if (shortcut.type == "suggestion") {
            return ScaleFactorView(context)
        }

        if (shortcut.type == "quickSearch") {
            val pkg = shortcut.packageName
            if (pkg != null) {
                val component = shortcut.componentName
                // Example: "com.example/.Main" unflattens to class "com.example.Main". A string
                // without "/" gives null, and the first lookup then uses a null class name, the
                // same as the fallback.
                val className = if (component != null) ComponentName.unflattenFromString(component) else null
                // Fall back to the package-level icon when no component icon is stored
                val iconData = app.database.packageDao()
                    .findIconBytes(pkg, className?.className, app.analytics2.mySerialNumber) ?:
                        app.database.packageDao()
                            .findIconBytes(pkg, null, app.analytics2.mySerialNumber)

                if (iconData != null) {
                    return AdaptiveIconManager.fromBytes(iconData)
                }
            }
        }

        // Reached for all other types, and for quick-search entries that have no package or no
        // stored icon bytes. The badge flag comes from the reshape preference, which defaults to
        // true.
        val drawable = IconResolver.createContactDrawable(app, shortcut.iconUri, shortcut.plainLabel, shortcut.packageName)
        return iconDecorator.badgeDrawable(drawable, container.user, app.preferences.shouldShowBadge())
    }

    override fun onOpen(ug: AppComponent, view: View, ll: ListItemBase, bundle: Bundle?) {
        ug.widgetManager.setScrollBarShortcut(shortcut)
    }

    fun bindLabel(id: Int) {
        bind(id, shortcut.plainLabel, "#", null, 0, ListItem.sharedInstance, 0, 0)
    }

    override fun canPin(): Boolean {
        return true
    }

    // Keep only sms, email and call actions.
    val actions: List<ShortcutAction> get() {
        // Recomputed on every read, keeping source order. None of these categories is "open", the
        // one SesameActionConfigInfo rejects.
        return shortcut
                .actions
                .filter { it.category == "sms" || it.category == "email" || it.category == "call" }
    }
}
