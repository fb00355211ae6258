/*
 * Reads the shortcuts that launcher activities declare in a manifest XML resource and turns each
 * into a ManifestShortcut. getShortcutsFor reads one activity of the launcher's own user, while
 * getApps walks every user and each of its launcher activities. Both go through readShortcuts,
 * which finds the resource through the activity's meta-data and opens it. parse then walks the XML
 * events, collecting a shortcut tag's attributes and intents until its end tag. A failing activity
 * yields an empty list instead of stopping the walk.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Process
import android.os.UserHandle
import app.launcher.logException
import dralalio.launcher.core.CoreComponent
import org.xmlpull.v1.XmlPullParser

/**
 * Before Android 7.1 the system keeps no shortcuts: they are read from the `android.app.shortcuts` resource
 * that launcher activities declare in their manifest, for every user profile.
 */
object UserProfiles {

    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    private const val META_DATA_SHORTCUTS = "android.app.shortcuts"

    /** The manifest shortcuts of one launcher activity of the launcher's own user. */
    fun getShortcutsFor(core: CoreComponent, component: ComponentName): List<ShortcutInfo3> {
        // Only the launcher's own user is read here, and its serial is stored in each shortcut
        // returned.
        return readShortcuts(core.context, component, Process.myUserHandle(), core.analytics2.serialFor(Process.myUserHandle()))
    }

    /** The manifest shortcuts of every launcher activity of every user. */
    fun getApps(core: CoreComponent): List<ShortcutInfo3> {
        // Without the LauncherApps service no activity can be listed, so the result is empty.
        val launcherApps = core.context.getSystemService(LauncherApps::class.java) ?: return emptyList()
        val result = ArrayList<ShortcutInfo3>()
        for (user in core.analytics2.getUsers()) {
            val serial = core.analytics2.serialFor(user)
            // A null package lists every launcher activity of the user, and each activity is read
            // separately, so an app with two entry activities is read twice.
            for (activity in launcherApps.getActivityList(null, user)) {
                result.addAll(readShortcuts(core.context, activity.componentName, user, serial))
            }
        }
        return result
    }

    private fun readShortcuts(context: Context, component: ComponentName, user: UserHandle, serial: Long): List<ShortcutInfo3> {
        val pm = context.packageManager
        return try {
            val info = pm.getActivityInfo(component, PackageManager.GET_META_DATA)
            // A missing meta-data bundle and a missing key both give 0, which means the activity
            // declares no shortcuts.
            val resId = info.metaData?.getInt(META_DATA_SHORTCUTS, 0) ?: 0
            if (resId == 0) return emptyList()
            val resources = pm.getResourcesForApplication(info.applicationInfo)
            // use closes the XML parser even when parsing throws.
            resources.getXml(resId).use { parser ->
                parse(parser, resources, pm.getUserBadgedIcon(info.loadIcon(pm), user), component, serial)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // An activity that cannot be found has no shortcuts, and this case is not logged.
            emptyList()
        } catch (e: Exception) {
            // Any other failure is logged, and the activity contributes no shortcuts.
            e.logException()
            emptyList()
        }
    }

    private fun parse(
        parser: XmlResourceParser,
        resources: Resources,
        fallbackIcon: Drawable,
        component: ComponentName,
        serial: Long
    ): List<ShortcutInfo3> {
        val result = ArrayList<ShortcutInfo3>()
        // Holds the attributes of the open shortcut tag; intent tags seen while it is null are
        // dropped.
        var current: ShortcutAttributes? = null
        // Counts only kept shortcuts: three tags where the second has no intent give ranks 0 and
        // 1.
        var rank = 0
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "shortcut" -> current = ShortcutAttributes(
                        id = parser.getAttributeValue(ANDROID_NS, "shortcutId") ?: "",
                        enabled = parser.getAttributeBooleanValue(ANDROID_NS, "enabled", true),
                        iconRes = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0),
                        shortLabel = text(resources, parser, "shortcutShortLabel"),
                        longLabel = text(resources, parser, "shortcutLongLabel"),
                        disabledMessage = text(resources, parser, "shortcutDisabledMessage")
                    )
                    "intent" -> current?.intents?.add(readIntent(parser, component))
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "shortcut") {
                val attrs = current
                // A shortcut without an id or without any intent is skipped and does not use up a
                // rank.
                if (attrs != null && attrs.id.isNotEmpty() && attrs.intents.isNotEmpty()) {
                    val icon = if (attrs.iconRes != 0) {
                        try {
                            // An icon resource that cannot be found falls back to the activity's
                            // icon, badged for the user.
                            resources.getDrawable(attrs.iconRes, null)
                        } catch (e: Resources.NotFoundException) {
                            fallbackIcon
                        }
                    } else fallbackIcon
                    // ManifestShortcut keeps the package under `shortcutId`, the id under `packageName`,
                    // the user serial under `rank` and the rank under `flags` (see its getters).
                    val shortcut = ManifestShortcut(
                        shortcutId = component.packageName,
                        packageName = attrs.id,
                        shortLabel = attrs.shortLabel ?: "",
                        longLabel = attrs.longLabel ?: attrs.shortLabel ?: "",
                        component = component,
                        rank = serial,
                        disabledMessage = attrs.disabledMessage ?: "",
                        icon = icon ?: ColorDrawable(0),
                        flags = rank++,
                        enabled = attrs.enabled
                    )
                    shortcut.setIntents(attrs.intents.toTypedArray())
                    result.add(shortcut)
                }
                // Cleared after every end tag, so later intent tags are not added to a finished
                // shortcut.
                current = null
            }
            event = parser.next()
        }
        return result
    }

    /**
     * A label attribute may be a resource reference, resolved in the app's resources, or a literal
     * string; an unresolvable reference gives null.
     */
    private fun text(resources: Resources, parser: XmlResourceParser, name: String): CharSequence? {
        val res = parser.getAttributeResourceValue(ANDROID_NS, name, 0)
        return if (res != 0) {
            try {
                resources.getText(res)
            } catch (e: Resources.NotFoundException) {
                null
            }
        } else parser.getAttributeValue(ANDROID_NS, name)
    }

    private fun readIntent(parser: XmlResourceParser, component: ComponentName): Intent {
        val intent = Intent(parser.getAttributeValue(ANDROID_NS, "action") ?: Intent.ACTION_VIEW)
        val targetPackage = parser.getAttributeValue(ANDROID_NS, "targetPackage")
        val targetClass = parser.getAttributeValue(ANDROID_NS, "targetClass")
        // Both target attributes together give an explicit component. With either one missing, the
        // intent is only limited to a package, e.g. targetClass alone leaves the declaring
        // activity's package.
        if (targetPackage != null && targetClass != null) {
            intent.component = ComponentName(targetPackage, targetClass)
        } else {
            intent.`package` = targetPackage ?: component.packageName
        }
        parser.getAttributeValue(ANDROID_NS, "data")?.let { intent.data = Uri.parse(it) }
        // Every parsed intent carries FLAG_ACTIVITY_NEW_TASK; no flags are read from the XML.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private class ShortcutAttributes(
        val id: String,
        val enabled: Boolean,
        val iconRes: Int,
        val shortLabel: CharSequence?,
        val longLabel: CharSequence?,
        val disabledMessage: CharSequence?
    ) {
        /**
         * Filled by each intent tag inside the shortcut tag, in document order.
         */
        val intents = ArrayList<Intent>()
    }
}
