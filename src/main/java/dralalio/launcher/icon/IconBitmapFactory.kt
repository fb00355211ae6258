package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle

import app.launcher.AdaptiveIconWrapper
import app.launcher.BitmapDrawableWrapper
import app.launcher.BitmapIconDrawable
import app.launcher.ContextColors
import app.launcher.ErrorReporter
import app.launcher.FileRecord
import app.launcher.FixedIconDrawable
import app.launcher.IconDrawable
import app.launcher.ScaledDrawable
import app.launcher.UserManager2

import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags

import java.io.IOException
import java.util.HashMap

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Generates the icons that will be inserted to the launcher.
 *
 * Creates the [Bitmap] that is used as the actual icon of an app, taken from an icon pack, the
 * app's manifest or the system, and badged for other users when needed.
 */
class IconBitmapFactory(
    private val context: Context,
    private val iconPack: AdaptiveIconManager,
    private val profileHelper: UserManager2,
    private val iconDensity: Int,
    extra: Int
) {
    private val iconSize: Int = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
    private val canvas: Canvas = Canvas()
    private val packageManager: PackageManager = context.packageManager
    private val scaleCalculator: IconScaleCalculator = IconScaleCalculator.create(iconSize)
    private val iconEncoder: ShadowRenderer = ShadowRenderer(iconSize)

    init {
        // Clears DITHER_FLAG and sets FILTER_BITMAP_FLAG on every draw, so bitmaps scaled onto the
        // icon canvas are filtered rather than drawn with nearest-pixel sampling.
        canvas.drawFilter = PaintFlagsDrawFilter(
            Paint.DITHER_FLAG,
            Paint.FILTER_BITMAP_FLAG
        )
    }

    /**
     * Attempts to find a drawable for an app's manifest-defined round icon.
     */
    private fun findManifestIcon(name: ComponentName): Drawable? {
        // One map is reused for each start tag and cleared after it, so attributes never carry
        // over from one tag to the next.
        val keys = HashMap<String, String>()
        try {
            val resources: Resources = packageManager.getResourcesForApplication(name.packageName)
            val manifest: XmlResourceParser = resources.assets.openXmlResourceParser("AndroidManifest.xml")
            var res: String? = null
            while (manifest.next() != XmlPullParser.END_DOCUMENT) {
                if (manifest.eventType == XmlPullParser.START_TAG) {
                    val tagName: String = manifest.name
                    for (i in 0 until manifest.attributeCount) {
                        keys[manifest.getAttributeName(i)] = manifest.getAttributeValue(i)
                    }
                    if (keys.containsKey("icon")) {
                        // The application's roundIcon is kept only as a fallback; a later matching
                        // activity or alias replaces it and ends the scan, even when that activity
                        // has no roundIcon.
                        if (tagName == "application") {
                            res = keys["roundIcon"]
                        } else if ((tagName == "activity" || tagName == "activity-alias") && keys.containsKey("name")) {
                            if (keys["name"] == name.className) {
                                res = keys["roundIcon"]
                                break
                            }
                        }
                    }
                    keys.clear()
                }
            }
            manifest.close()
            if (res != null) {
                // The attribute holds a reference such as "@123"; the resource id follows the prefix.
                return resources.getDrawableForDensity(Integer.parseInt(res.substring(1)), iconDensity, null)
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        } catch (ignored: Resources.NotFoundException) {
        } catch (ignored: IOException) {
        } catch (ignored: XmlPullParserException) {
        } catch (ignored: NumberFormatException) {
        } catch (ignored: IndexOutOfBoundsException) {
        }
        // Any lookup, parse or number failure above also ends here, so callers see null rather
        // than an exception.
        return null
    }

    /**
     * Builds the icon bitmap and adds the user badge when the handle is not the current user.
     */
    private fun applyBadge(drawable: Drawable, handle: UserHandle?, wrapLegacy: Boolean, normalize: Boolean): Bitmap {
        val createIconBitmap = createIconBitmap(drawable, normalize, wrapLegacy)
        var bitmap: Bitmap? = null
        if (handle != null) {
            var userHandle: UserHandle? = handle
            // The current user gets no badge, so the plain bitmap is returned.
            if (profileHelper.isMyUser(handle)) {
                userHandle = null
            }
            if (userHandle != null) {
                bitmap = AdaptiveIconManager.toBitmap(packageManager.getUserBadgedIcon(BitmapDrawableWrapper(createIconBitmap), userHandle))
            }
        }
        // Covers no handle, the current user, and a null result from the badging conversion.
        if (bitmap == null) {
            bitmap = createIconBitmap
        }
        return bitmap
    }

    /**
     * Creates an icon bitmap matching the icon drawable.
     */
    private fun createIconBitmap(drawable: Drawable, normalize: Boolean, wrapLegacy: Boolean): Bitmap {
        // The canvas and shadow renderer are shared fields; this lock keeps concurrent calls from
        // drawing into one another's bitmaps.
        synchronized(this) {
            // Before Oreo there are no adaptive icons, so nothing is rewrapped or scaled for
            // legacy use.
            return if (SdkVersionFlags.isAtLeastOreo) {
                prepareIconBitmap(drawable, normalize, wrapLegacy)
            } else {
                drawIconToBitmap(drawable, normalize)
            }
        }
    }

    /**
     * Make the drawable pluggable and returns it as a bitmap.
     */
    private fun prepareIconBitmap(drawable: Drawable, normalize: Boolean, wrapLegacy: Boolean): Bitmap {
        var createIconBitmap = if (drawable is AdaptiveIconDrawable) {
            // Rebuilding from the two layers makes it an AdaptiveIconWrapper, which later gets the
            // shadow pass.
            drawIconToBitmap(AdaptiveIconWrapper(drawable.background, drawable.foreground), normalize)
        } else if (drawable is FixedIconDrawable
            || drawable is AdaptiveIconWrapper
        ) {
            drawIconToBitmap(drawable, normalize)
        } else if (wrapLegacy) {
            // A legacy icon shrinks to 0.78787881 of its normalized scale, e.g. a normalized scale
            // of 0.9 gives about 0.709. The draw below normalizes the wrapper again.
            val scale = if (normalize) scaleCalculator.getScale(drawable) else 1.0f
            val scaledDrawable = ScaledDrawable(
                context,
                drawable,
                0,
                ContextColors.getColor(context, R.color.white),
                0.78787881f * scale
            )
            drawIconToBitmap(scaledDrawable, normalize)
        } else {
            drawIconToBitmap(drawable, normalize)
        }
        return createIconBitmap
    }

    /**
     * Draws the icon drawable on the canvas.
     */
    private fun drawIconToBitmap(drawable: Drawable, normalize: Boolean): Bitmap {
        // Ratio is width over height. A non-positive intrinsic height, which drawables without a
        // fixed size report, counts as square.
        var ratio = drawable.intrinsicHeight.toFloat()
        if (ratio > 0.0f) {
            ratio = drawable.intrinsicWidth.toFloat() / ratio
        } else {
            ratio = 1.0f
        }
        val squareRatio = 1.0f
        var intrinsicWidth = iconSize
        // With a 192 px icon, a 100x200 drawable (ratio 0.5) gets a width of 96. These sizes are
        // applied only to PaintDrawable.
        if (ratio < squareRatio) intrinsicWidth = (intrinsicWidth.toFloat() * ratio).toInt()

        var intrinsicHeight = iconSize
        if (ratio > squareRatio) intrinsicHeight = (intrinsicHeight.toFloat() / ratio).toInt()

        if (drawable is PaintDrawable) {
            drawable.setIntrinsicWidth(intrinsicWidth)
            drawable.setIntrinsicHeight(intrinsicHeight)
        } else if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            // A bitmap without a density would otherwise be measured in raw pixels; the display
            // density gives it a size comparable to other icons.
            if (bitmap != null && bitmap.density == Bitmap.DENSITY_NONE) {
                drawable.setTargetDensity(context.resources.displayMetrics)
            }
        }

        // Each call gets a new bitmap; only the canvas is reused.
        val createBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(createBitmap)

        val scale= if (normalize) scaleCalculator.getScale(drawable) else 1.0f
        // Scaling about the centre keeps a normalized icon centred in the square.
        canvas.scale(scale, scale, (iconSize / 2).toFloat(), (iconSize / 2).toFloat())
        val width = canvas.width
        val canvasHeight = canvas.height
        if (ratio == 1.0f) {
            drawable.setBounds(0, 0, width, canvasHeight)
        } else {
            // Letterboxes wide drawables. For example, a ratio of 2 on a 192 px canvas gives a
            // height of 96, an offset of 48 and bounds 0,48,192,144.
            if (ratio > 1.0f) {
                val fullHeight = canvasHeight.toFloat()
                val scaledHeight = fullHeight / ratio
                val offset = ((fullHeight - scaledHeight) / 2).toInt()
                drawable.setBounds(0, offset, width, scaledHeight.toInt() + offset)
            } else if (ratio < 1.0f) {
                val fullWidth = width.toFloat()
                val scaledWidth = fullWidth * ratio
                val offset = ((fullWidth - scaledWidth) / 2).toInt()
                drawable.setBounds(offset, 0, scaledWidth.toInt() + offset, canvasHeight)
            }
        }

        drawable.draw(canvas)
        // Detaching stops the shared canvas from keeping a reference to the returned bitmap.
        canvas.setBitmap(null)
        if (drawable is AdaptiveIconWrapper
            || drawable is FixedIconDrawable
            || drawable is IconDrawable
        ) {
            canvas.setBitmap(createBitmap)
            // The shadow takes a separate copy as input, so it does not read from the bitmap it is
            // drawing into.
            iconEncoder.drawShadow(Bitmap.createBitmap(createBitmap), canvas)
            canvas.setBitmap(null)
        }
        return createBitmap
    }

    /**
     * Creates the icon holder.
     */
    fun getIconData(drawable: Drawable, handle: UserHandle?, wrapLegacy: Boolean, normalize: Boolean = true): IconBitmapData {
        return IconBitmapData(
            applyBadge(
                drawable,
                handle,
                wrapLegacy,
                normalize
            )
        )
    }

    /**
     * Returns the icon bitmap matching the component with name [LauncherActivityInfo.getComponentName].
     * For package sources and dots icon packs it also stores the icon hash on the record.
     *
     * @param info the activity info of which we need to get the icon bitmap.
     * @param item the record of the app.
     * @param pack the icon pack.
     * @param source the source from which we get the icon data.
     * @param useRoundIcon whether the manifest round icon may be used on older versions.
     * @param wrapLegacy whether a non-adaptive fallback icon may be wrapped.
     * @return an [IconBitmapData] that holds the bitmap of the icon, or null if no icon was found.
     */
    fun getLauncherIcon(
        info: LauncherActivityInfo,
        item: FileRecord,
        pack: IconPack?,
        source: IconSource2?,
        useRoundIcon: Boolean,
        wrapLegacy: Boolean = true
    ): IconBitmapData? {
        // Only the source, or the pack fallback below, provides the drawable. The call just below
        // only computes a hash.
        var drawable: Drawable?
        if (source is PackageSource
            || source == null && pack is DotsIconPack
        ) {
            // With no pack and no source, the inner call skips this block, so it recurses only
            // once. It yields the app's own icon, whose hash is stored on the record.
            val icon = getLauncherIcon(info, item, null, null, useRoundIcon)
            val hash = icon?.getHash()
            hash?.let { item.setIconHash(it) }
        }
        val packageSource = source is PackageSource
        if (packageSource) {
            val packPack = iconPack.loadIconPack((source as PackageSource).packageName)
            drawable = packPack?.getIcon(info, item)

        } else if (source is IconEntry) {
            drawable = (source as IconEntry).icon
        } else {
            drawable = null
        }

        var shouldFixIcon = false
        val shouldCache = drawable == null
        if (shouldCache) {
            // Set when the pack has no icon for the app, so its mask goes onto the fallback icon.
            var applyPackMask = false

            // A NoIconPack source means the app opted out of the current pack.
            if (pack != null && source !is NoIconPack) {
                drawable = pack.getIcon(info, item)
                // The mask is needed only when the pack has no icon of its own for this app.
                applyPackMask = drawable == null
            }

            if (!SdkVersionFlags.isAtLeastOreo && drawable == null && useRoundIcon) {
                drawable = findManifestIcon(info.componentName)
            }

            // Last resort is the system icon. A missing resource is reported and leaves the
            // drawable null.
            if (drawable == null) {
                try {
                    drawable = info.getIcon(iconDensity)
                } catch (e: Resources.NotFoundException) {
                    ErrorReporter.recordException(e)
                }
            }

            // Legacy wrapping is wanted when there is no pack, when a mask could not be applied,
            // or when the app opted out of the pack. A successfully masked icon is left as it is.
            shouldFixIcon = if (pack != null) {
                if (!applyPackMask || drawable == null) source is NoIconPack
                else {
                    val applyMask = pack.getIconMask(iconSize).applyMask(context, drawable)
                    if (applyMask != null) {
                        drawable = applyMask
                        false
                    } else {
                        true
                    }
                }
            } else {
                true
            }

            if (drawable == null) {
                return null
            }
        }

        // A drawable taken directly from the source keeps shouldFixIcon false, so it is never
        // legacy-wrapped. The drawable here is non-null, because the branch above returns when it
        // is null.
        return getIconData(drawable!!, info.user, shouldFixIcon && wrapLegacy, true)
    }

    /**
     * Returns the shortcut icon.
     */
    fun getShortcutIcon(resource: Intent.ShortcutIconResource?, density: Int): Drawable? {
        try {
            // A null resource, an unknown package or an unresolved name (identifier 0) all throw
            // and end in null.
            val resourcesForApplication = packageManager.getResourcesForApplication(resource!!.packageName)
            if (resourcesForApplication != null) {
                return resourcesForApplication.getDrawableForDensity(
                    resourcesForApplication.getIdentifier(resource.resourceName, null, null),
                    density,
                    null
                )
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Sets the badge to the drawable.
     */
    fun badgeDrawable(drawable: Drawable?, handle: UserHandle?, wrapLegacy: Boolean = true): Drawable? {
        // A null drawable passes through without a bitmap being built.
        return if (drawable == null) {
            null
        } else BitmapIconDrawable(
            applyBadge(
                drawable,
                handle,
                wrapLegacy,
                true
            )
        )
    }

    // The drawable as a finished icon, badged for [state]'s user unless it is the current one.
    fun applyBadge(base: Drawable, state: UserHandle?): Drawable =
        BitmapIconDrawable(applyBadge(base, state, true, true))

    /**
     * Same as getIconData, but with normalize given explicitly.
     */
    fun createIconData(drawable: Drawable, handle: UserHandle?, wrapLegacy: Boolean, normalize: Boolean): IconBitmapData =
        getIconData(drawable, handle, wrapLegacy, normalize)
}
