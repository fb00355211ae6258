/*
 * Finds installed icon packs, keeps the chosen pack valid, and opens the dialogs and coroutine
 * that change an item's icon. The chooser registers with the shared model and the purchase manager
 * when it is built. Later item removals and purchase changes clear the stored pack through
 * prefs.setIconPack when it no longer qualifies. showIconPackDialog builds the pack list from
 * intent queries, adds the special "~"-prefixed entries and passes the list to
 * IconPackDialogFactory. The companion parses a pack's appfilter XML into a component-to-drawable
 * map, back, upon and mask images, and a scale factor.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Xml
import app.launcher.AppShortcut
import app.launcher.FilteredListObserver
import app.launcher.ItemInfo
import app.launcher.logError
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import java.io.IOException
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

internal class IconPackChooser(launcher: AppComponent) : FilteredListObserver(null), PurchaseStateStore.PurchaseStateListener {

    internal val host = launcher
    internal val context = host.context
    internal val prefs = host.iconManager

    init {
        // Registration comes after host, context and prefs are set, because the listener callbacks
        // read them.
        host.shareModel.addListener(this)
        host.purchaseManager.addPurchaseListener(this, notifyNow = true)
    }

    /**
     * Only AppShortcut items count, and they match on container.packageName. An empty collection
     * gives false.
     */
    private fun containsPackage(packageName: String, list: Collection<ItemInfo>) = list.any { it is AppShortcut && it.container.packageName == packageName }

    private fun loadIconPackEntries(): MutableList<IconPackInfo> {
        val set = hashSetOf<IconPackInfo>()
        val packageManager = context.packageManager

        val packImageList = arrayListOf<ResolveInfo>()
        // Each action in the string array is queried on its own, and the results are joined, so
        // one package can appear more than once in packImageList.
        for (action in context.resources.getStringArray(R.array.icon_pack_launchers))
            packImageList += packageManager.queryIntentActivities(Intent(action), PackageManager.GET_META_DATA)

        for (info in packImageList) {
            val packPackageName = info.activityInfo.packageName
            // A package that has no label, has an empty label, or is gone by the time of lookup
            // (NameNotFoundException) is left out.
            try {
                val applicationInfo = packageManager.getApplicationInfo(packPackageName, PackageManager.GET_META_DATA)
                val charSequence = packageManager.getApplicationLabel(applicationInfo)
                if (!TextUtils.isEmpty(charSequence))
                    set += IconPackInfo(packPackageName, "$charSequence")
            } catch (e: PackageManager.NameNotFoundException) {}
        }
        val list = set.toMutableList()
        // Null labels sort as empty strings. String.compareTo is case-sensitive, so "Zeta" sorts
        // before "alpha".
        list.sortWith(LabelComparator)
        // The dots entry is inserted after sorting, so it always comes first.
        list.add(0, IconPackInfo("~dots~", context.getString(R.string.icon_pack_dots), true))
        return list
    }

    // Clears the icon pack when it is no longer installed or needs a purchase that is not active.
    private fun selectCurrentPack(list: List<IconPackInfo>, packageName: String?) {
        // A null package means no pack is chosen, so there is nothing to check.
        if (packageName != null) {
            val current = list.find { it.packageName == packageName }
            // && binds tighter than ||, so the pack is cleared when it is missing from the list,
            // or when it is pro-only and the purchase state is not enabled.
            if (current == null || current.isProOnly && !host.purchaseManager.getPurchaseState().enabled) {
                prefs.setIconPack(host, null)
            }
        }
    }

    fun applyIcon(item: ItemInfo, iconResources: IconResources) {
        host.modelManager.enqueue(SelectCustomIconScreen(host, iconResources, item), true)
    }

    fun applyDefault(item: ItemInfo) {
        setCustomIcon(item, null)
    }

    override fun onChanged(position: Int, current: MutableList<out ItemInfo>?, newItems: MutableList<out ItemInfo>?, addedItems: Collection<ItemInfo>?, removedItems: Collection<ItemInfo>?) {
        // Null item collections are treated as empty.
        val added = addedItems.orEmpty(); val removed = removedItems.orEmpty()
        val packageName = prefs.iconPackPackage
        if (packageName != null) {
            if (!added.isEmpty()) containsPackage(packageName, added)
            // Removing an app whose package is the current pack means the pack was uninstalled, so
            // the stored pack is cleared.
            if (!removed.isEmpty() && containsPackage(packageName, removed)) {
                prefs.setIconPack(host, null)
            }
        }
    }

    override fun onPurchaseStateChanged(flags: PurchaseFlags) {
        // The full pack list is queried again on every purchase change.
        selectCurrentPack(loadIconPackEntries(), prefs.iconPackPackage)
    }

    fun getIconPackLabel(): String {
        // Falls back to the "none" string when no label is stored.
        return host.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null) ?: context.getString(R.string.icon_pack_none)
    }

    fun showIconPackDialog(item: ItemInfo? = null) {
        val list = loadIconPackEntries()
        val currentPack = prefs.iconPackPackage
        // Validation runs first, but currentPack still holds the value read before it.
        selectCurrentPack(list, currentPack)

        // With no item, "~none~" is labelled icon_pack_none. For an app shortcut while a pack is
        // set, it is labelled edit_icon_no_icon_pack. For a shortcut with no pack, no "~none~"
        // entry is added.
        if (item == null || item is AppShortcut && currentPack != null)
            list.add(0, IconPackInfo("~none~", context.getString(if (item == null) R.string.icon_pack_none else R.string.edit_icon_no_icon_pack)))

        if (item != null && item.isDragging())
            // This is inserted after "~none~", so the final order is reset, none, dots, then the
            // sorted packs.
            list.add(0, IconPackInfo("~reset~", context.getString(R.string.edit_reset_icon)))

        list.add(IconPackInfo("~more~", context.getString(R.string.dialog_button_get_more_icon_packs)))
        // "~none~" marks the current choice when no pack is stored.
        IconPackDialogFactory(host, list, this, item, currentPack ?: "~none~").openIconPackDialog()
    }

    fun setCustomIcon(item: ItemInfo, source: IconSource2?) {
        // The icon change runs as a coroutine on the host's scope.
        host.launch(block = SetCustomIconCoroutine(this, source, item))
    }

    // Applies the icon picked on the custom icon screen.
    fun updateIcon(item: ItemInfo, source: IconSource2?) = setCustomIcon(item, source)

    fun openGetMoreIconPacks() {
        host.dialogManager.show(false, GetMoreIconPacksAction)
    }

    private object LabelComparator : kotlin.Comparator<IconPackInfo> {
        override fun compare(first: IconPackInfo, second: IconPackInfo) = first.label.orEmpty().compareTo(second.label.orEmpty())
    }

    companion object {

        /**
         * Tries img, then img0 to img3, and returns the first attribute present, or null if none
         * of them is present.
         */
        private fun readIconAttribute(parser: XmlPullParser): String? {
            var attributeValue = parser.getAttributeValue(null, "img")
            if (attributeValue == null) attributeValue = parser.getAttributeValue(null, "img0")

            if (attributeValue == null) attributeValue = parser.getAttributeValue(null, "img1")
            if (attributeValue == null) attributeValue = parser.getAttributeValue(null, "img2")
            if (attributeValue == null) attributeValue = parser.getAttributeValue(null, "img3")
            return attributeValue
        }

        @Throws(IOException::class, XmlPullParserException::class)
        fun loadIconPack(context: Context, packageName: String): IconPack? {
            // If the pack's resources can't be loaded, the method returns null and nothing is
            // parsed.
            val packageResources = getPackageResources(context, packageName)
            if (packageResources != null) {
                val openXmlResource = openXmlResource(context, packageResources, packageName, "appfilter")
                val map = ArrayMap<String, String>()

                var iconBackAttribute: String? = null
                var iconUponAttribute: String? = null
                var iconMaskAttribute: String? = null

                var factor = 1f
                // When no XML can be opened, the loop is skipped, and an IconPack is still
                // returned with an empty map, null images and factor 1.
                while (openXmlResource != null && openXmlResource.next() != 1)
                    when (openXmlResource.eventType) {
                        XmlPullParser.START_TAG -> try {
                            // Start tags without a name are skipped.
                            when (openXmlResource.name ?: continue) {
                                "item" -> {
                                    val component = openXmlResource.getAttributeValue(null, "component")
                                    val drawable = openXmlResource.getAttributeValue(null, "drawable")
                                    // Both attributes are required. A later item for the same
                                    // component overwrites the earlier drawable.
                                    if (drawable != null && component != null)
                                        map[component] = drawable
                                }
                                "iconback" -> iconBackAttribute = readIconAttribute(openXmlResource)
                                "iconupon" -> iconUponAttribute = readIconAttribute(openXmlResource)
                                "iconmask" -> iconMaskAttribute = readIconAttribute(openXmlResource)
                                "scale" -> factor = openXmlResource.getAttributeValue(null, "factor").toFloat()
                            }
                        } catch (e: Exception) {}
                    }
                return IconPack(context, packageResources, packageName, map, iconBackAttribute, iconUponAttribute, iconMaskAttribute, factor)
            }
            return null
        }

        fun getPackageResources(context: Context, packageName: String): Resources? {
            // Any failure, including a package that isn't installed, gives null.
            return try { context.packageManager.getResourcesForApplication(packageName) } catch (e: Exception) { null }
        }

        // Reads the named XML resource of the pack, falling back to an XML file in its assets.
        fun openXmlResource(context: Context, resources: Resources, packageName: String, fileName: String): XmlPullParser? {
            try {
                val identifier = resources.getIdentifier(fileName, "xml", packageName)
                // An identifier of 0 means the pack has no such XML resource, so the parser reads
                // "<fileName>.xml" from the pack's assets as UTF-8.
                return if (identifier != 0)
                    context.packageManager.getXml(packageName, identifier, null)
                else
                    XmlPullParserFactory.newInstance().newPullParser().apply {
                        setInput(resources.assets.open("$fileName.xml"), Xml.Encoding.UTF_8.toString())
                    }
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: IOException) { e.logError()
            } catch (e: XmlPullParserException) { e.logError()
            }
            return null
        }

    }

}
