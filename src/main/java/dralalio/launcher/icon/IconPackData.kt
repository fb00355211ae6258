/*
 * Loads drawables from another package's resources and parses that package's drawable XML into a
 * stream of icons and categories. Lookups by id or name return null instead of throwing.
 * loadIconList reads the XML once. It turns each item's drawable reference into a resource id,
 * attaches it to the most recent category and emits icons in batches, with the category list
 * emitted last. getIcon is open for subclasses and returns null here.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.launcher.logError
import app.launcher.logException
import common.HiddenItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.xmlpull.v1.XmlPullParser

open class IconPackData(
    protected val context: Context,
    val resources: Resources,
    val packageName: String
) {

    // The pack's icon for the app, null when the pack has none for it.
    open fun getIcon(info: LauncherActivityInfo, item: HiddenItem): Drawable? = null

    /**
     * NotFoundException is the expected miss and maps silently to null. Any other failure is
     * logged first.
     */
    fun loadDrawable(id: Int): Drawable? {
        return try {
            resources.getDrawable(id, null)
        } catch (e: Resources.NotFoundException) {
            null
        } catch (e: Exception) {
            e.logError()
            null
        }
    }

    fun loadDrawableByName(name: String): Drawable? {
        val id = try {
            resources.getIdentifier(name, "drawable", packageName)
        } catch (e: Exception) {
            e.logError()
            0
        }
        // getIdentifier returns 0 when no drawable has that name, so 0 goes straight to null
        // without a second lookup.
        return if (id != 0) loadDrawable(id) else null
    }

    sealed class IconListResult {
        class Items(val items: List<IconInfo>) : IconListResult()
        class Categories(val categories: List<IconGroup>) : IconListResult()
    }

    fun loadIconList(): Flow<IconListResult> = flow {
        val tempIcons = mutableListOf<IconInfo>()
        val tempCategories = mutableListOf<IconGroup>()
        try {
            val parser = IconPackChooser.openXmlResource(context, resources, packageName, "drawable") ?: return@flow

            var currentCategory: IconGroup? = null

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags matter; text, end tags and other events are skipped.
                if (parser.eventType != XmlPullParser.START_TAG) continue

                val name = parser.name ?: continue

                if (name == "category") {
                    val categoryTitle = parser.getAttributeValue(null, "title")
                    currentCategory = IconGroup(resolveString(resources, categoryTitle))
                    tempCategories.add(currentCategory)
                } else if (name == "item") {
                    val drawableName = parser.getAttributeValue(null, "drawable")
                    val resId = resolveResourceId(resources, drawableName)

                    if (resId != 0) {
                        val icon = IconInfo(this@IconPackData, resId)
                        // Items that come before the first category tag go into the flat list but
                        // into no group.
                        currentCategory?.addIcon(icon)
                        tempIcons.add(icon)

                        // The size check runs after adding, so each full batch holds 1001 icons. A
                        // copy is emitted before clearing, so the collector keeps its list.
                        if (tempIcons.size > 1000) { // Emit collected icons in batches
                            emit(IconListResult.Items(ArrayList(tempIcons)))
                            tempIcons.clear()
                        }
                    }
                }
            }

            // The remaining icons are emitted even when the list is empty, and categories come
            // only after all items. If parsing throws, the exception is logged and both final
            // emissions are skipped, leaving only earlier batches.
            emit(IconListResult.Items(ArrayList(tempIcons)))
            emit(IconListResult.Categories(tempCategories))

        } catch (e: Exception) {
            logException(e)
        }
    }.flowOn(Dispatchers.IO)

    private fun resolveString(resources: Resources, name: String): String {
        return try {
            if (name.startsWith("@")) {
                val resourceId = name.substring(1)
                try {
                    resources.getString(resourceId.toInt())
                } catch (e: NumberFormatException) {
                    resolveNamedString(resources, resourceId)
                } catch (e: Resources.NotFoundException) {
                    resolveNamedString(resources, resourceId)
                }
            } else {
                name
            }
        } catch (e: Exception) {
            name
        }
    }

    private fun resolveNamedString(resources: Resources, resourceId: String): String {
        val parts = resourceId.split('/').dropLastWhile { it.isEmpty() }.toTypedArray()
        // A reference with no slash throws IllegalStateException here, which the caller's outer
        // catch turns into the raw text.
        check(parts.size >= 2)
        val resType = parts[0]
        val resName = parts[1]
        return resources.getString(resources.getIdentifier(resName, resType, packageName))
    }

    private fun resolveResourceId(resources: Resources, drawableName: String?): Int {
        return if (drawableName != null) {
            try {
                // A name without "@" fails this check, so the catch below looks it up as a plain
                // drawable name. For example, "icon_mail" becomes getIdentifier("icon_mail",
                // "drawable", packageName). An "@x" with no slash also ends there, with the "@"
                // still included.
                check(drawableName.startsWith("@"))
                val resourceId = drawableName.substring(1)
                try {
                    resourceId.toInt()
                } catch (e: NumberFormatException) {
                    val parts = resourceId.split('/').dropLastWhile { it.isEmpty() }.toTypedArray()
                    check(parts.size >= 2)
                    val resType = parts[0]
                    val resName = parts[1]
                    resources.getIdentifier(resName, resType, packageName)
                }
            } catch (e: IllegalStateException) {
                // A result of 0 makes loadIconList drop the item.
                resources.getIdentifier(drawableName, "drawable", packageName)
            }
        } else { 0 }
    }
}
