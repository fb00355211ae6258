/*
 * Keeps the launcher's icon settings in SharedPreferences (icon shape, icon pack and icon size)
 * and turns them into values other code draws with. The constructor reads the saved shape path
 * into two companion AtomicReferences that every instance shares. applyAdaptiveShape later
 * resolves the chosen shape code to path data, persists it, updates both references and launches a
 * refresh coroutine. The size type maps to a pixel size and then, through bucketFor, to a density
 * bucket, and both are passed to each IconBitmapFactory. The icon pack is loaded once until
 * setIconPack resets that state and drops the cached icon groups.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.edit
import app.launcher.BitmapIconDrawable
import app.launcher.ErrorReporter
import androidx.core.graphics.PathParser
import app.launcher.ReinitItemInfoTask
import app.launcher.UserManager2
import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * Holds the icon settings: shape, icon pack and icon size.
 */
class AdaptiveIconManager(
    internal val context: Context,
    private val prefs: SharedPreferences,
    private val callbacks: UserManager2
) {
    /**
     * The state here is static, so a shape applied through any instance is seen by all of them.
     */
    companion object {
        /**
         * The raw path data and its parsed Path are set together, both in init and in
         * applyAdaptiveShape.
         */
        private val shapePathString = AtomicReference<String>()
        private val shapePath = AtomicReference<Path>()

        fun getShapePathRef(): AtomicReference<String> = shapePathString

        // Path of the current icon shape, parsed once whenever the shape changes.
        val cachedShapePath: Path get() = shapePath.get()

        /**
         * Parses the current string again on every call, while cachedShapePath returns the Path
         * parsed when the shape was last set.
         */
        fun createShapePath(): Path = PathParser.createPathFromPathData(getShapePathRef().get())

        /**
         * Scanning from 640 down to 120 leaves bucket at the smallest density whose 48-unit icon
         * is at least the given size. Example: for 100 the sizes are 36, 48, 63.9, 72, 96, 144 and
         * 192, so the result is 480. Any value above 192 keeps 640.
         */
        fun bucketFor(dpi: Int): Int {
            val sDensity = intArrayOf(120, 160, 213, 240, 320, 480, 640)
            var bucket = 640 // XXXHIGH
            for (i in sDensity.indices.reversed()) {
                val iconSize = 48f * sDensity[i] / 160f
                if (iconSize >= dpi) bucket = sDensity[i]
            }
            return bucket
        }

        /**
         * The buffer is presized to the raw ARGB byte count. A write failure is reported and
         * turned into null.
         */
        fun bitmapToPng(bitmap: Bitmap): ByteArray? = try {
            ByteArrayOutputStream(bitmap.width * bitmap.height * 4).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.toByteArray()
            }
        } catch (e: IOException) {
            ErrorReporter.recordException(e, "Could not write bitmap")
            null
        }

        /**
         * Null input, undecodable bytes and decoder exceptions all end in null, never in an empty
         * drawable.
         */
        fun decodeBitmapDrawable(bytes: ByteArray?): BitmapIconDrawable? {
            if (bytes == null) return null
            val bitmap = try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
            } catch (_: Exception) {
                null
            }
            return if (bitmap != null) BitmapIconDrawable(bitmap) else null
        }

        /**
         * Returns the drawable's bitmap, or draws the drawable into a new one
         * (1x1 when it has no intrinsic size).
         */
        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) return null

            if (drawable is BitmapIconDrawable)
                return drawable.bitmap

            // A BitmapDrawable without a bitmap falls through and is drawn like any other
            // drawable.
            if (drawable is BitmapDrawable) {
                val bitmapDrawable = drawable.bitmap
                if (bitmapDrawable != null)
                    return bitmapDrawable
            }

            // Example: a 24x24 vector gives a 24x24 bitmap, while a ColorDrawable, whose intrinsic
            // size is -1, gives 1x1.
            val bitmap = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            } else {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

            if (bitmap != null) {
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            }

            return null
        }

        fun toBitmap(drawable: Drawable?): Bitmap? = drawableToBitmap(drawable)

        // Icons stored in the database as PNG bytes.
        fun fromBytes(bytes: ByteArray?): BitmapIconDrawable? = decodeBitmapDrawable(bytes)

        fun decodeIcon(bytes: ByteArray?): BitmapIconDrawable? = decodeBitmapDrawable(bytes)

        fun createIcon(bytes: ByteArray?): BitmapIconDrawable? = decodeBitmapDrawable(bytes)
    }

    /**
     * Pixel size of the current size type. It is set in init and setIconSizeType.
     */
    private var iconSizePx = 0
    /**
     * Density bucket derived from iconSizePx by bucketFor, so the two change together.
     */
    var density = 0
        private set
    internal var iconPack: IconPack? = null
    // Set once the icon pack has been loaded for the current setting.
    private val iconPackLoading = AtomicBoolean(false)

    /**
     * Icon groups of one icon pack. getCachedIcons and setCachedIcons touch them only while that
     * pack is still the selected one.
     */
    private var cachedIcons: List<IconGroup>? = null

    // Resource id of the system icon mask, 0 when the system has none.
    private val shapeResId: Int

    private fun clearFilteredIcons() {
        cachedIcons = null
    }

    init {
        val pm = context.packageManager
        val densityType = iconSizeType
        iconSizePx = getIconDimensionPx(densityType)
        density = bucketFor(iconSizePx)

        // getIdentifier returns 0 when the system defines no mask, and shapeFromResource then
        // falls back to the circle.
        shapeResId = Resources.getSystem().getIdentifier(
            "config_icon_mask", "string", "android"
        )
        // Last applied shape path, squircle when none has been saved yet.
        var path = prefs.getString(AdaptiveIconShape.ADAPTIVE_ICON_SHAPE_PATH_KEY, null)
        if (path == null) {
            path = AdaptiveIconShape.SQUIRCLE
        }
        // Only the path is restored here. The shape code is resolved again later by
        // applyAdaptiveShape.
        shapePathString.set(path)
        shapePath.set(PathParser.createPathFromPathData(path))
    }

    internal val iconShape: Int
        get() = prefs.getInt(AdaptiveIconShape.ICON_SHAPE_KEY, AdaptiveIconShape.DEFAULT)

    /**
     * Codes 1 to 4 are system, circle, squircle and rounded square. Any other stored value throws.
     */
    private fun resolveShapePath(): String = when (iconShape) {
        1 -> shapeFromResource(context)
        2 -> AdaptiveIconShape.CIRCLE
        3 -> AdaptiveIconShape.SQUIRCLE
        4 -> AdaptiveIconShape.ROUNDED_SQUARE
        else -> throw SwitchCaseException(iconShape)
    }

    private fun shapeFromResource(ctx: Context): String {
        return if (shapeResId == 0) AdaptiveIconShape.CIRCLE else ctx.resources.getString(shapeResId)
    }

    private val iconSizeType: Int
        get() = prefs.getInt(AdaptiveIconShape.ICON_SIZE_TYPE_KEY, defaultIconSize)

    /**
     * Size types -1 to 6 each pick one dimension resource. The pixel size follows the device
     * density.
     */
    fun getIconDimensionPx(densityType: Int): Int {
        val resId = when (densityType) {
            0 -> R.dimen.app_icon_size_b
            1 -> R.dimen.app_icon_size_c
            2 -> R.dimen.app_icon_size_d
            3 -> R.dimen.app_icon_size_e
            4 -> R.dimen.app_icon_size_f
            5 -> R.dimen.app_icon_size_g
            6 -> R.dimen.app_icon_size_h
            -1 -> R.dimen.app_icon_size_a
            else -> throw SwitchCaseException(densityType)
        }
        return context.resources.getDimensionPixelSize(resId)
    }

    /** The background behind an icon takes the icon's size. */
    fun applyBackground(view: View) = setViewSize(view)

    /**
     * The same LayoutParams object is changed and set again so the view lays itself out anew. The
     * view must already have layout params.
     */
    fun setViewSize(view: View, size: Int = iconSizePx) {
        val params = view.layoutParams
        params.height = size
        params.width = size
        view.layoutParams = params
    }

    /**
     * "~dots~" selects the built-in DotsIconPack. A pack that fails to load gives null, the same
     * as having no pack.
     */
    fun loadIconPack(packageName: String?): IconPack? = when {
        packageName == null -> null
        packageName == "~dots~" -> DotsIconPack(context)
        else -> try { IconPackChooser.loadIconPack(context, packageName) } catch (_: Exception) { null }
    }

    val defaultIconSize: Int
        get() = context.resources.getInteger(R.integer.default_icon_size_type)

    /** The icon size type chosen in the settings (-1 .. 6). */
    fun iconSizeType(): Int = iconSizeType

    /**
     * Updates only the in-memory size and bucket. The size type preference is not written here.
     */
    fun setIconSizeType(value: Int) {
        iconSizePx = getIconDimensionPx(value)
        density = bucketFor(iconSizePx)
    }

    val shapeLabel: Int
        get() = getShapeLabelRes(iconShape)

    /**
     * Shows the icon shape picker.
     */
    fun showIconDialog(m: dralalio.launcher.core.ServiceLocator) {
        val builder = IconShapeDialogBuilder(this, m)
        m.dialogManager.show(
            dralalio.launcher.dialog.SelectionDialog(m, builder)
        )
    }

    /**
     * Uses the same shape codes as resolveShapePath and throws on the same values.
     */
    internal fun getShapeLabelRes(shape: Int): Int = when (shape) {
        1 -> R.string.icon_shape_system
        2 -> R.string.icon_shape_circle
        3 -> R.string.icon_shape_squircle
        4 -> R.string.icon_shape_rounded_square
        else -> throw SwitchCaseException(shape)
    }

    fun refreshIconShape(m: dralalio.launcher.core.ServiceLocator) {
        // Only the system shape can change underneath the launcher, so the other shapes need no
        // refresh here.
        if (iconShape == 1) {
            applyAdaptiveShape(m)
        }
    }

    /**
     * The first caller loads the pack and later callers get the stored result, even when it is
     * null. The lock makes concurrent first calls load it only once.
     */
    fun loadIconPackOnce(): IconPack? {
        synchronized(this) {
            if (iconPackLoading.getAndSet(true)) return iconPack
            val pack = loadIconPack(iconPackPackage)
            iconPack = pack
            return pack
        }
    }

    /**
     * Captures density and iconSizePx as they are at the time of the call.
     */
    fun createIconAdapter(): IconBitmapFactory =
        IconBitmapFactory(context, this, callbacks, density, iconSizePx)

    /**
     * Persists the path of the selected icon shape and refreshes the icons
     * when the path changed or when [force] is set.
     */
    fun applyAdaptiveShape(m: dralalio.launcher.core.ServiceLocator, force: Boolean = false) {
        val oldPathString = shapePathString.get()
        val shapeToApply = resolveShapePath()

        // An unchanged path does nothing unless force is set.
        if (oldPathString == shapeToApply && !force) {
            return
        }

        dralalio.launcher.core.SystemStateTracker.recordUpdateTime(m)

        /** Persist changes in shared preference */
        prefs.edit {
            // Persisted first, so the next constructor restores this path.
            putString(AdaptiveIconShape.ADAPTIVE_ICON_SHAPE_PATH_KEY, shapeToApply)
        }

        /** Update state variables and cached path. */
        shapePathString.set(shapeToApply)
        shapePath.set(PathParser.createPathFromPathData(shapeToApply))

        val message = "adaptive icon shape changed: $oldPathString -> $shapeToApply"

        // Both shared references already hold the new path when the refresh coroutine is launched.
        m.launch(block = RefreshIconShapeCoroutine(m))
    }

    val useRoundIcons: Boolean
        get() = prefs.getBoolean(AdaptiveIconShape.USE_ROUND_ICONS_KEY, false)

    val iconPackPackage: String?
        get() = prefs.getString(AdaptiveIconShape.ICON_PACK_PACKAGE_KEY, null)

    fun setIconPack(m: dralalio.launcher.core.ServiceLocator, icon: IconPackInfo?) {
        // Clearing the flag makes the next loadIconPackOnce call load the new pack. A null icon
        // writes null values for both keys.
        iconPackLoading.set(false)
        prefs.edit {
            putString(AdaptiveIconShape.ICON_PACK_PACKAGE_KEY, icon?.packageName)
            putString(AdaptiveIconShape.ICON_PACK_LABEL_KEY, icon?.label)
        }
        clearFilteredIcons()
        // Constructs a task for the app icons, excluding the launcher icon.
        ReinitItemInfoTask(m, ReinitItemInfoTask.ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON)
    }

    /**
     * Example: an iconSizePx of 48 gives 44.0016, which truncates to 44 px.
     */
    fun setScaledViewSize(view: View) = setViewSize(view, (iconSizePx * 0.9167).toInt())

    fun reshapeNonAdaptive(): Boolean = getReshapeNonAdaptiveIcons()

    fun getIconShape(): Int = iconShape

    fun iconShapeLabel(shape: Int): Int = getShapeLabelRes(shape)

    fun isRound(): Boolean = useRoundIcons

    // Adaptive icons exist from Android 8 on.
    val isAdaptive: Boolean
        get() = SdkVersionFlags.isAtLeastOreo

    // Density bucket the icons are loaded in.
    val iconSize: Int
        get() = density

    val selectedPackName: String?
        get() = iconPackPackage

    fun getIconPack(packageName: String?): IconPack? = loadIconPack(packageName)

    fun createIconCache(): IconBitmapFactory = createIconAdapter()

    /**
     * Built on first use with the density and size current at that moment. Later size changes do
     * not rebuild it.
     */
    val iconBitmapFactory: IconBitmapFactory by lazy { createIconAdapter() }

    // The factory items draw their own icons with (see loadIcon).
    val iconSource: IconBitmapFactory
        get() = iconBitmapFactory

    // Factory for previews drawn in the current icon shape (the shape picker's icons).
    val adaptiveIconBackFactory: IconBitmapFactory
        get() = iconBitmapFactory

    // The drawable as an icon of the current shape, made by the factory.
    fun createIcon(drawable: Drawable?, factory: IconBitmapFactory): Drawable? =
        factory.badgeDrawable(drawable, null)

    fun getReshapeNonAdaptiveIcons(): Boolean =
        prefs.getBoolean(AdaptiveIconShape.RESHAPE_NON_ADAPTIVE_ICONS_KEY, true)

    // Only returns the icons cached for the icon pack that is currently selected.
    fun getCachedIcons(resources: IconResources): List<IconGroup>? =
        if (iconPackPackage == resources.packageName) cachedIcons else null

    /**
     * A result for a pack that is no longer selected is dropped, so a late load cannot fill the
     * cache for the wrong pack.
     */
    fun setCachedIcons(
        resources: IconResources,
        icons: List<IconGroup>?,
    ) {
        if (iconPackPackage == resources.packageName) {
            cachedIcons = icons
        }
    }

}

/**
 * Preference keys and the built-in shape paths. The paths are SVG path data read by PathParser.
 */
private object AdaptiveIconShape {
    const val USE_ROUND_ICONS_KEY = "dralalio.launcher.key.USE_ROUND_ICONS"
    const val RESHAPE_NON_ADAPTIVE_ICONS_KEY = "dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS"
    const val ICON_PACK_PACKAGE_KEY = "dralalio.launcher.key.ICON_PACK_PACKAGE"
    const val ICON_PACK_LABEL_KEY = "dralalio.launcher.key.ICON_PACK_LABEL"
    const val ADAPTIVE_ICON_SHAPE_PATH_KEY = "dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH"
    const val ICON_SHAPE_KEY = "dralalio.launcher.key.ICON_SHAPE"
    const val ICON_SIZE_TYPE_KEY = "dralalio.launcher.key.ICON_SIZE_TYPE"

    const val CIRCLE = "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"
    const val ROUNDED_SQUARE = "M50,0L80,0 A20,20,0,0 1 100,20 L100,80 A20,20,0,0 1 80,100 L20,100 A20,20,0,0 1 0,80 L 0,20 A20,20,0,0 1 20,0z"
    const val SQUIRCLE = "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
    /**
     * Code 3 maps to the squircle in resolveShapePath.
     */
    const val DEFAULT = 3
}
