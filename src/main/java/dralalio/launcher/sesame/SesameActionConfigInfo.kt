/*
 * Wraps one action of a Sesame shortcut, such as call, sms or email, as a launcher list item. The
 * key pairs the action category's hash with entry type 4, and the label is bound from the action
 * at construction. On the affected SDK range, opening a call may request a permission instead.
 * Otherwise the action's intent gets the launcher category and flags and goes to the widget
 * manager. Category "open" is rejected, so only a shortcut's secondary actions are handled.
 */
package dralalio.launcher.sesame

import android.Manifest
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.launcher.EntryKey
import app.launcher.FeatureFlags
import app.launcher.ItemInfo
import app.launcher.ListItemBase
import app.launcher.PackageUser
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.SdkVersionFlags
import kotlinx.coroutines.launch
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class SesameActionConfigInfo(
        core: CoreComponent,
        val shortcut: SesameShortcut,
        val action: ShortcutAction
) : ItemInfo(
        core,
        PackageUser(shortcut.packageName ?: "ninja.sesame.app.edge", core.analytics2.user),
        EntryKey(action.category.hashCode(), 4)
) {
    init {
        // Throws IllegalArgumentException for category "open", so such an action never becomes an
        // item.
        require(action.category != "open")
        // Uses the same category hash as the EntryKey, so the bound id and the key stay in step.
        bindLabel(action.category.hashCode())
    }

    fun bindLabel(id: Int) {
        val label = action.label
        // A null action label is bound as an empty string.
        bind(id, label.orEmpty(), "#", null, 0, ListItem.sharedInstance, 0, 0)
    }

    override fun createIcon(): Drawable? {
        return IconResolver.createActionIcon(app, action.category, shortcut.packageName)
    }

    override fun onOpen(ug: AppComponent, view: View, ll: ListItemBase, bundle: Bundle?) {
        val pm = ug.permissionManager

        // API levels MNC (23) and up have runtime permissions,  "dangerous" permissions need to be checked
        // On the affected SDK range, request CALL_PHONE instead of opening the call action
        if (action.category == "call"
                && !SdkVersionFlags.isAtLeastNougatMr1
                && SdkVersionFlags.isAtLeastMarshmallow
                && !pm.hasPermission(Manifest.permission.CALL_PHONE)
                && pm.hasTelephony()) {
            // The request runs in a coroutine on ug, and the method returns without opening
            // anything. Nothing here retries the call after the permission is granted.
            ug.launch { pm.requestPermission(Manifest.permission.CALL_PHONE) }
            return
        }

        val intent = action.intent
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(270532608)

        // Reached for every other category, and for calls when permission is held, telephony is
        // absent or the SDK is outside that range.
        ug.widgetManager.navigateTo(intent)
    }

    override fun canPin(): Boolean {
        return FeatureFlags.isPinShortcutEnabled
    }
}
