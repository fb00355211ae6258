/*
 * Resolves launcher icons by looking up a drawable name for each activity component in the
 * supplied map and loading it through the inherited loadDrawableByName. It also hands out one
 * IconComposer built from this pack, created lazily under a lock.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import common.HiddenItem

/// Icon pack

open class IconPack(
        context: Context,
        resources: Resources,
        packageName: String,
        private val componentDrawables: Map<String, String>,
        val iconPrefix: String?,
        val defaultIconPath: String?,
        val iconExtension: String?,
        val scale: Float
) : IconPackData(context, resources, packageName) {

    private var cache: IconComposer? = null


    override fun getIcon(info: LauncherActivityInfo, item: HiddenItem): Drawable? {
        // The lookup key is the ComponentName's toString form, and a component missing from the
        // map gives null.
        val componentName = componentDrawables[info.componentName.toString()]
        return componentName?.let {
            loadDrawableByName(it)
        }
    }

    // The first composer created is cached and returned for every later call.
    fun composer(iconSize: Int): IconComposer {
        // Locking on this pack means that concurrent first calls still create only one composer.
        synchronized(this) {
            if (cache != null)
                return cache!!

            val composer = IconComposer(this, iconSize)
            cache = composer
            return composer
        }
    }

}
