/*
 * Builds ShortcutInfo2 rows from three sources (a SesameShortcut, a ShortcutInfo3, or a legacy
 * install intent) and keeps their icon, title and flag bits up to date. Each from* method looks up
 * a rank through resolveRank, builds the row with a type code (0 for ShortcutInfo3, 1 for install
 * intent, 2 for Sesame), and then calls applyIcon. applyIcon picks a drawable in
 * resolveIconDrawable by type and stores the cached bitmap and hash on the row. Later methods
 * treat rank as a bit set: 0x40 marks an explicitly set icon, 0x80 a custom title and 0x2 the
 * secondary flag.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcelable
import app.launcher.BitmapIconDrawable
import app.ChangeAction
import app.launcher.ContextColors
import app.launcher.ComponentKey as ItemKey
import app.launcher.LabelFormatter
import app.launcher.ScaledDrawable
import app.TextSearchUtils
import dralalio.launcher.R
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.icon.IconBitmapData
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.sesame.IconResolver
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * Holds the per-core formatter and icon cache that every conversion and icon update on this
 * instance shares.
 */
class LauncherShortcuts(private val launcherCore: FullCoreComponent) {
    private val context = launcherCore.context
    private val textFormatter = LabelFormatter(launcherCore)
    private val iconCache: IconBitmapFactory = launcherCore.iconManager.createIconCache()
    /**
     * Read once at construction, so this instance never sees a later change to the icon manager's
     * adaptive setting.
     */
    private val adaptiveIconsEnabled = launcherCore.iconManager.isAdaptive

    fun getIconCache() = iconCache

    /**
     * Tries three lookups in order and returns the first hit: the item's own package and class
     * under its user's serial, then packageName plus className under the given serial, then the
     * first id stored for packageName alone. For example, with a null item, packageName "p" and a
     * null className, only findIdForName runs, and an empty result gives 0.
     */
    private fun resolveRank(item: ItemKey?, packageName: String?, className: String?, serial: Long): Int {
        val storage = launcherCore.database.storage

        if (item != null) {
            // This lookup uses the serial of the item's user, not the serial parameter.
            val rank = storage.findId(item.packageName, item.className, launcherCore.analytics2.serialFor(item.user))
            if (rank != null) return rank
        }

        // Without a package name neither fallback lookup can run, so the rank defaults to 0.
        if (packageName == null) return 0

        if (className != null) {
            val rank = storage.findId(packageName, className, serial)
            if (rank != null) return rank
        }

        return storage.findIdForName(packageName, serial)?.firstOrNull() ?: 0
    }

    // type 0: app shortcut, 1: installed via intent, 2: Sesame shortcut, 3: folder
    private fun resolveIconDrawable(info: ShortcutInfo2, icInfo: ShortcutInfo3?): Drawable? {
        // An unknown type throws instead of returning null, so a new type code must be added here.
        // Type 0 returns null whenever no ShortcutInfo3 is supplied.
        return when (info.type) {
            1 -> {
                AdaptiveIconManager.decodeIcon(info.iconData)
            }

            0 -> {
                icInfo?.getIcon(launcherCore.iconManager.iconSize)
            }

            2 -> {
                // For Sesame rows, shortLabel is the value passed as the package name when an icon
                // is tinted or built.
                val packageName = info.shortLabel

                // 0x100: search-style shortcut
                when (info.rank and 0x100) {
                    // A set 0x100 bit in rank selects a tinted search glyph before any other
                    // Sesame icon choice is considered.
                    0x100 -> {
                        val icon = ContextColors.getDrawable(context, R.drawable.ic_search_24dp)
                        return IconResolver.tintDrawable(launcherCore, icon, packageName)
                    }
                    else -> {
                        // A non-empty key other than "open" produces an action icon. Otherwise the
                        // row falls back to a contact drawable, with a null URI when no
                        // shortcutTarget is stored.
                        if (info.key.isNotEmpty() && info.key != "open")
                            IconResolver.createActionIcon(launcherCore, info.key, packageName)
                        else {
                            val uri = info.shortcutTarget?.let(Uri::parse)
                            IconResolver.createContactDrawable(launcherCore, uri, info.title, packageName)
                        }
                    }
                }
            }

            // Folders always get the same folder glyph, drawn with fixed background and foreground
            // colors from resources.
            3 -> {
                val icon = ContextColors.getDrawable(context, R.drawable.ic_folder_24dp)
                val background = ContextColors.getColor(context, R.color.niagara_dark_blue)
                val foreground = ContextColors.getColor(context, R.color.background_light)

                ScaledDrawable(context, icon, background, foreground)
            }

            else -> throw SwitchCaseException(info.type)
        }
    }

    /**
     * App-component entries are rejected with EntityException. Every other Sesame shortcut becomes
     * a type 2 row whose intent is the action's serialized URI and whose bitmap is left for
     * applyIcon to fill.
     */
    fun fromSesameShortcut(shortcut: SesameShortcut, item: ItemKey?, action: ShortcutAction, id: Int = 0): ShortcutInfo2 {
        if (shortcut.type == "appComponent") throw EntityException("Shortcut is an app")

        val data = shortcut

        val packageName = data.packageName
        val componentName = data.componentName?.let(ComponentName::unflattenFromString)
        val className = componentName?.className
        // The current value of analytics2.now() serves as the serial for the package and class
        // lookup.
        val rank = resolveRank(item, packageName, className, launcherCore.analytics2.now())

        // These three Sesame types count as searches: their title is normalized and they get flags
        // 0x100.
        val isSearch = data.type == "quickSearch" ||
            data.type == "tempDeepLink" ||
            data.type == "suggestion"

        var title = data.plainLabel

        if (isSearch) {
            title = TextSearchUtils.normalize(title)
        }

        // iconData keeps the Sesame icon URI as a string, and bitmap starts as null so that the
        // applyIcon call below sets it.
        return ShortcutInfo2(
                id, packageName ?: "", className, launcherCore.analytics2.now(), data.type,
                action.intent.toUri(0), "", title,
                description = textFormatter.format(title),
                flags = if (isSearch) 0x100 else 0,
                bitmap = null,
                iconHash = 0,
                lastModified = System.currentTimeMillis(),
                type = 2,
                rank = rank,
                weight = rank,
                iconData = data.iconUri?.toString()
        ).also { applyIcon(it, null) }
    }

    /** The shortcut row of a pinned Sesame shortcut (not stored yet). */
    fun createEntity(shortcut: SesameShortcut, app: app.launcher.AppInfo?, action: ShortcutAction): ShortcutInfo2 =
        fromSesameShortcut(
            shortcut,
            app?.let { ItemKey(it.packageName, it.className, launcherCore.analytics2.getUserForSerialNumber(it.userId)) },
            action
        )

    /**
     * lastUsed is treated as the user serial and must pass requireValidSerial. A rank is looked up
     * only when alphaSort is true, otherwise it is 0.
     */
    fun fromAppInfo(info: ShortcutInfo3, alphaSort: Boolean, item: ItemKey? = null, id: Int = 0): ShortcutInfo2 {
        val data = info
        val serial = data.lastUsed.also(LauncherUtil::requireValidSerial)
        launcherCore.analytics2.getUserForSerialNumber(info.lastUsed)

        val label = data.longLabel2?.toString()
        val title = data.shortLabel
        val packageName = data.`package`
        val className = data.component?.className

        val sort = if (alphaSort) resolveRank(item, packageName, className, serial) else 0
        val shortcutId = data.id

        val description = textFormatter.format(title)
        // The long label is kept as key only when it differs from the short title, so equal labels
        // store null.
        val key = if (title != label) label else null

        // Source states map to bits: isDynamic2 gives 0x4, disabled gives 0x8, isDynamic gives
        // 0x10, pinned gives 0x2 and ephemeral gives 0x20. For example, a pinned and disabled
        // shortcut gets 0x2 | 0x8 = 0xA.
        var flags = 0

        if (data.isDynamic2) flags = flags or 0x4

        if (!data.isEnabled) flags = flags or 0x8

        if (data.isDynamic) flags = flags or 0x10

        if (data.isPinned) flags = flags or 0x2

        if (data.isEphemeral) flags = flags or 0x20

        val iconResId = data.iconResId
        val categories = info.categories

        // Categories are stored as one newline-joined string, so a category that contains a
        // newline throws IllegalArgumentException. No categories gives "".
        val category = if (!categories.isEmpty()) {
            categories.joinToString("\n") {
                // no newlines allowed
                if (it.contains("\n")) throw IllegalArgumentException()

                it.toString()
            }
        } else ""

        val intents = info.intents

        // Each intent is serialized with toUri(0) and the results are newline-joined, so one
        // stored action string can hold several intents.
        val action = if (!intents.isEmpty()) {
            intents.joinToString("\n") { it.toUri(0) }
        } else ""

        return ShortcutInfo2(
                id, packageName, className, serial, shortcutId, action, category, title,
                description = description,
                flags = flags,
                bitmap = null,
                lastModified = info.updatedAt,
                type = 0,
                rank = sort,
                weight = sort,
                iconData = null,
                key = key,
                iconResId = iconResId
        ).also { applyIcon(it, info) }
    }

    /**
     * The intent must pass all three hasParcelableExtraOfType checks and carry a launch intent and
     * a name. Any failure raises EntityException.
     */
    fun fromInstallIntent(data: Intent, id: Int = 0): ShortcutInfo2 {
        if (!LauncherUtil.hasParcelableExtraOfType(data, Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java)
                || !LauncherUtil.hasParcelableExtraOfType(data, Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                       Intent.ShortcutIconResource::class.java)
                || !LauncherUtil.hasParcelableExtraOfType(data, Intent.EXTRA_SHORTCUT_ICON, Bitmap::class.java)) {
            throw EntityException("shortcut intent invalid")
        }

        val launchIntent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
                ?: throw EntityException("launch intent null")

        // The component's package wins over the intent's package. If both are null, the row is
        // stored with "".
        val packageName = launchIntent.component?.packageName ?: launchIntent.`package`

        var iconData: String? = null
        var mIcon: Drawable? = null

        val iconBitmap = data.getParcelableExtra<Parcelable?>(Intent.EXTRA_SHORTCUT_ICON)
        // A bitmap extra takes precedence. The icon resource is read only when no bitmap is
        // present, and its resourceName is then kept in iconData.
        if (iconBitmap is Bitmap) {
            mIcon = BitmapIconDrawable(iconBitmap)
        } else {
            val iconResource = data.getParcelableExtra<Parcelable?>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)
            if (iconResource is Intent.ShortcutIconResource) {
                iconData = iconResource.resourceName

                val icon = getIconCache().getShortcutIcon(iconResource, 0)
                // On Oreo and later, adaptive resource icons are flattened to a bitmap drawable
                // before they are stored.
                mIcon = if (SdkVersionFlags.isAtLeastOreo && icon is AdaptiveIconDrawable) {
                    AdaptiveIconManager.drawableToBitmap(icon)?.let(::BitmapIconDrawable)
                } else icon
            }
        }

        // Stays null when neither extra produced an icon, which leaves bitmap null and iconHash 0
        // on the row.
        val icon = AdaptiveIconManager.drawableToBitmap(mIcon)?.let(::IconBitmapData)

        val serial = launcherCore.analytics2.now()
        val label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) ?: throw EntityException("shortcut doesn't have a label")
        // No class is known here, so the rank comes from the package alone.
        val sort = resolveRank(null, packageName, null, launcherCore.analytics2.now())

        // The flag is added before serialization, so the stored action URI includes it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val action: String
        val packageNameOrEmpty: String
        // A serialization failure is rethrown as EntityException.
        try {
            action = launchIntent.toUri(0)
            packageNameOrEmpty = packageName ?: ""
        } catch (ex: Exception) {
            throw EntityException("shortcut intent couldn't be serialized.")
        }

        // The bitmap is preset here. For type 1, applyIcon decodes iconData, and when that yields
        // null with the default useDefaultIcon it returns early and the preset bitmap stays.
        return ShortcutInfo2(
                id, packageNameOrEmpty, null, serial, "", action, "", label,
                description = textFormatter.format(label),
                flags = 0,
                bitmap = icon?.data,
                iconHash = icon?.hash ?: 0,
                lastModified = System.currentTimeMillis(),
                type = 1,
                rank = sort,
                weight = sort,
                iconData = iconData
        ).also { applyIcon(it, null) }
    }

    /**
     * Returns without changes when bit 0x40 is set, so an explicitly chosen icon is never
     * overwritten. When no drawable resolves, useDefaultIcon = true leaves the row as is, while
     * false substitutes a tinted link glyph.
     */
    fun applyIcon(info: ShortcutInfo2, icInfo: ShortcutInfo3?, useDefaultIcon: Boolean = true) {
        // 0x40: icon bitmap was set explicitly
        if ((info.rank and 0x40) == 0x40) return

        var icon = resolveIconDrawable(info, icInfo)

        if (icon == null) {
            if (useDefaultIcon) return

            icon = IconResolver.tintDrawable(launcherCore,
                    ContextColors.getDrawable(context, R.drawable.ic_link_24dp), info.shortLabel)
        }

        // The bitmap and hash come from the shared cache for the current user, with the adaptive
        // setting captured at construction.
        getIconCache()
                .getIconData(icon, launcherCore.analytics2.currentUser(), adaptiveIconsEnabled)
                .apply {
                    info.bitmap = data
                    info.iconHash = hash
                }
    }

    /**
     * For example, with title "Mail" and label "Work", the label field takes "Mail", the title
     * becomes "Work" and 0x80 is set. Calling again with null restores "Mail", clears the label
     * field and clears 0x80. Calling with null on a row that was never customized changes nothing.
     */
    fun applyCustomLabel(info: ShortcutInfo2, label: String?) {
        // 0x80: title was customized, the original one is kept in label
        val previouslyCustom = (info.rank and 0x80) == 0x80
        val newCustom = label != null

        if (newCustom) {
            if (!previouslyCustom) info.label = info.title
            info.title = label!!.toString()
        } else {
            if (!previouslyCustom) return
            // Relies on the rule that 0x80 set means the label field holds the original title.
            info.title = info.label!!
            info.label = null
        }

        info.rank = if (newCustom) info.rank or 0x80
        else info.rank and 0x80.inv()

        // The description is reformatted on every change so that it tracks the visible title.
        info.description = textFormatter.format(info.title)
    }

    /**
     * Both rows must be type 0, otherwise check throws IllegalStateException. Bits 0x20, 0x40 and
     * 0x80 are only OR-ed into the copy's rank, never cleared, so with original rank 0xC0 and copy
     * rank 0x4 the copy ends with 0xC4.
     */
    fun copyFields(original: ShortcutInfo2, copy: ShortcutInfo2) {
        check(original.type == 0 && copy.type == 0)

        val flags = original.rank

        copy.userId = original.userId
        copy.weight = original.weight
        copy.position = original.position
        copy.rank = copy.rank or (flags and 0x20) or (flags and 0x40) or (flags and 0x80)

        // The bitmap is carried over only when it was set explicitly, and the title only when it
        // was customized. Otherwise the copy keeps its own values.
        if (flags and 0x40 == 0x40) {
            copy.bitmap = original.bitmap
            copy.iconHash = original.iconHash
        }

        if (flags and 0x80 == 0x80) {
            copy.title = original.title
            copy.description = original.description
        }

        copy.iconData = original.iconData
        copy.priority = original.priority
        copy.label = original.label
        copy.version = original.version
    }

    /**
     * Sets or clears 0x40 first, so the later applyIcon call is not blocked by its own 0x40 check.
     * Removing an icon that was set explicitly recomputes the default, using the pinned shortcut
     * for type 0 on Nougat MR1 and later.
     */
    fun applyIconData(info: ShortcutInfo2, icon: IconBitmapData?, modifier: ChangeAction) {
        val previousHadIcon = info.rank and 0x40 == 0x40
        val newHasIcon = icon != null
        info.rank = if (newHasIcon) info.rank or 0x40 else info.rank and 0x40.inv()

        if (icon != null) {
            info.bitmap = icon.data
            info.iconHash = icon.hash
        } else if (previousHadIcon) {
            applyIcon(info, if ((info.type == 0 && SdkVersionFlags.isAtLeastNougatMr1)) {
                modifier.findPinnedShortcut(info.shortLabel, launcherCore.analytics2.getUserForSerialNumber(info.userSerial), info.shortcutId)
            } else null)
        }
    }

    /**
     * Only bit 0x2 of rank changes. All other bits are preserved.
     */
    fun setSecondaryFlag(info: ShortcutInfo2, hasSecondary: Boolean) {
        info.rank = if (hasSecondary) info.rank or 0x2
        else info.rank and 0x2.inv()
    }
}
