/*
 * Settings page for choosing which apps to hide, backed by the widget feed's items. Candidates are
 * app shortcuts kept by flag mask, screen width or system status. Packages that handle core
 * intents are removed, and the rest are sorted by item id. Applying a selection clears the cache,
 * replaces the feed's items and reloads.
 */
package app.launcher

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.packageIntent

/**
 * Initial entries are the widget feed's items sorted by item id.
 */
class HiddenAppsPage(private val app : AppComponent) : BaseSettingsPage(app, PageType.BLACKLIST_ADD, app.feeds.widgetFeed.items.sortedWith(Comparator<AppEntry> { o, o1 -> ComparatorUtils.compare(o.itemId, o1.itemId) }), false) {
    override val isCheckable = true

    companion object

    private val packageManager = context.getPackageManager()

    override fun getSelectionSummary(): ItemFlags {
            val mb = selectedApps.size
            // The selected count picks the plural form and is also the first format argument,
            // followed by scrollOffset.
            return ItemFlags(context.resources.getQuantityString(R.plurals.blacklist_toolbar, mb, mb, scrollOffset), false, 1)
        }

    private val suggestions: List<BlacklistEntry> = listOf(HeaderConfig(app, R.string.hide_apps_title, R.string.hide_apps_description))
    override fun getSuggestions(): List<BlacklistEntry> = suggestions

    override fun filterEntries(list: List<AppEntry>): List<AppEntry> {
        val shortcuts = list.mapNotNull { it as? AppShortcut }
        val largeScreen = app.mediator.isLargeScreen()
        val matchesFlagMask = { a: AppShortcut -> (a.timeStamp and 0x870000L) == 0x870000L }
        // packages handling the core intents are never offered for hiding
        val corePackages = listOf(
                resolvePackageName(Intent(Intent.ACTION_VIEW, Uri.parse("http://"))),
                resolvePackageName(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)),
                Telephony.Sms.getDefaultSmsPackage(context),
                resolvePackageName(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+123456"))),
                resolvePackageName(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)),
                resolvePackageName(Intent(Intent.ACTION_VIEW).setType("image/*")),
                resolvePackageName(app.controller2.calendarIntent()),
                resolvePackageName(packageIntent(context, "dralalio.launcher")))
        val minWidth = if (largeScreen) 384 else Int.MIN_VALUE
        // An entry is kept only if its package is not core and either all mask bits are set or it
        // passes a second test. On a large screen that test is a width under 384; otherwise the
        // entry must be a system app. A large-screen shortcut 400 wide without the mask is
        // dropped.
        return shortcuts.filterNot {
            (!matchesFlagMask(it) && (if (largeScreen) it.width >= minWidth else !it.isSystemApp())) || it.packageName in corePackages
        }.sortedWith(Comparator { a, b -> ComparatorUtils.compare(a.itemId, b.itemId) })
    }

    private fun resolvePackageName(intent : Intent) : String? {
        // Yields null when no default activity resolves, so that intent adds a null to the core
        // list.
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    }

    override fun applySelection(entries: List<AppEntry>) {
        // The cache is cleared before the feed is replaced, and the page is reloaded afterwards.
        invalidateCache()
        app.feeds.widgetFeed.replaceItems(entries)
        ensureLoaded()
    }
}
