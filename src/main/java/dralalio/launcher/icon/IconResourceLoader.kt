/*
 * Provides one icon pack's drawables to the custom icon picker, and ResourceIconPack adapts a
 * resource-backed pack to it. loadIcons emits a Flow of results, each either a flat list of
 * IconInfo or a list of IconGroup categories, built from the inherited loadIconList.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The drawables of one icon pack, listed by the pack's drawable.xml, to pick a custom icon from.
 */
interface IconResourceLoader {
    val packageName: String

    fun loadDrawable(id: Int): Drawable?

    fun loadIcons(): Flow<IconListResult>

    sealed class IconListResult {
        class Items(val items: List<IconInfo>) : IconListResult()
        class Categories(val categories: MutableList<IconGroup>) : IconListResult()
    }
}

typealias IconResources = IconResourceLoader

class ResourceIconPack(
    context: Context,
    resources: Resources,
    packageName: String
) : IconPackData(context, resources, packageName), IconResourceLoader {

    /**
     * Each result keeps its kind; categories are copied with toMutableList, so the collector gets
     * its own list.
     */
    override fun loadIcons(): Flow<IconResourceLoader.IconListResult> = loadIconList().map { result ->
        when (result) {
            is IconListResult.Items -> IconResourceLoader.IconListResult.Items(result.items)
            is IconListResult.Categories -> IconResourceLoader.IconListResult.Categories(result.categories.toMutableList())
        }
    }

    /**
     * Identity rests on the package name alone, so two instances for one pack compare equal, and
     * hashCode matches.
     */
    override fun equals(other: Any?): Boolean = this === other || other is ResourceIconPack && packageName == other.packageName

    override fun hashCode(): Int = packageName.hashCode()
}
