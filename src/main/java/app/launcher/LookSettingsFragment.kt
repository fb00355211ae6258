/*
 * Shows a live preview of one home-screen tile, the launcher's own home activity, on a background
 * themed like the home screen. At construction the screen looks up the stored record of that app
 * for the current user and the matching shortcut in the workspace model. It then redraws the tile
 * whenever workspace data or a settings key changes. A change to the icon pack or shape key
 * rebuilds the icon bitmap before the redraw, and a font change navigates to the pending move. The
 * listener and observer registered in init stay active until animateOut removes them; the private
 * extensions at the end map AppComponent members onto the calls used here.
 */
package app.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Process
import android.transition.TransitionManager
import android.util.TypedValue
import android.view.View
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import app.launcher.IconDrawable
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.icon.IconBitmapData
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.icon.IconPack
import dralalio.launcher.icon.IconSource2
import dralalio.launcher.savesystem.Database
import dralalio.launcher.settings.IconSelectionListener
import dralalio.launcher.settings.SettingsViewModelProvider
import dralalio.launcher.settings.getActivity
import dralalio.launcher.settings.getNavigation
import dralalio.launcher.ui.BaseActivity
import com.rishabhharit.roundedimageview.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LookSettingsFragment(viewModelProvider: SettingsViewModelProvider, pendingMove: SettingsScreen.PendingMove) :
    SettingsScreen(viewModelProvider, pendingMove, R.layout.settings_screen_look), DataListener {

    // The graph (the settings' own context is the Android one) and the settings activity, as the preview uses them
    private val context: AppComponent get() = screen
    private val viewModelProvider: SettingsViewModelProvider get() = settings

    /**
     * This cast throws if the pending move's holder is not a LookSettingsScreen.
     */
    private val lookSettings = pendingMove.holder as LookSettingsScreen
    private val previewContainer: FrameLayout = rootView.findViewById(R.id.hsi_preview_container)
    private val previewBackground: RoundedImageView = rootView.findViewById(R.id.hsi_preview_background)
    /**
     * previewView is looked up inside the container, not from rootView, so it resolves to the
     * container's own child.
     */
    private val previewView: ViewGroup = previewContainer.findViewById(R.id.hsi_preview)
    /**
     * iconTarget stays null until the init coroutine finishes, and while it is null
     * onPreviewChanged and updatePreviewIcon do nothing.
     */
    private var iconTarget: AppShortcut? = null
    /**
     * This is the stored record of the preview app, which the bitmap factory needs to rebuild the
     * icon.
     */
    private var currentIcon: FileRecord? = null
    /**
     * Only the font key and the two icon keys have their own handling; any other changed key just
     * redraws the tile.
     */
    private val observer = Observer<String> { key ->
        when (key) {
                "dralalio.launcher.key.FONT_TYPE" -> viewModelProvider.fontSettingsProvider().setFont(pendingMove)
                "dralalio.launcher.key.ICON_PACK_PACKAGE", "dralalio.launcher.key.ICON_SHAPE" -> updatePreviewIcon()
            else -> onPreviewChanged()
        }
    }

    /**
     * This runs at construction, so the screen already receives workspace changes and key changes
     * before the lookup below has found the preview tile.
     */
    init {
        context.appCallbacks().register(this)
        lookSettings.changedKeys.observeForever(observer)
        // The coroutine runs on the activity's lifecycleScope and is cancelled with the activity;
        // withContext(Main) keeps the lookup on the main thread.
        viewModelProvider.activity.lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                val appSettings = context.appSettingsProvider().getAppSettings()
                // The third argument is the serial number of this process's user handle from
                // getPreferredShape. If no record matches, both currentIcon and iconTarget stay
                // null and nothing is drawn.
                currentIcon = appSettings.getPackageShortcut(PreviewApp.componentName.packageName, PreviewApp.componentName.className,
                    context.shapeProvider().getPreferredShape())
                // Hidden items are included, and an item that is not an AppShortcut gives null.
                iconTarget = currentIcon?.id?.let { context.appCallbacks().getIconShapeTarget(it, true) }
            }
            // The first draw happens only after both lookups have been assigned.
            onPreviewChanged()
        }
    }

    /**
     * observeForever is not bound to a lifecycle, so the observer must be removed here or it keeps
     * this screen reachable after it closes.
     */
    override fun animateOut() {
        lookSettings.changedKeys.removeObserver(observer)
        context.appCallbacks().unregister(this)
        super.animateOut()
    }

    /**
     * The three lists are ignored, so any change to the desktop, drawer or trash redraws the
     * single tile.
     */
    override fun onDataChanged(desktop: List<AppEntry>, drawer: List<AppEntry>, trash: List<AppEntry>) {
        onPreviewChanged()
    }

    /**
     * Each redraw builds a fresh IconTextPreference over previewView and rebinds the tile from
     * iconTarget.
     */
    private fun onPreviewChanged() {
        val target = iconTarget
        if (target != null) {
            // Wrapping the activity in the home theme makes the attributes below resolve to
            // home-screen values rather than settings values.
            val wrapper = ContextThemeWrapper(viewModelProvider.activity, context.themeProvider().getTheme())
            previewBackground.setImageDrawable(viewModelProvider.activity.getDrawable(wrapper.resolveResourceId(R.attr.previewBackgroundDrawable)))
            val holder = IconTextPreference(context, ClickHandler(), previewView)
            // The transition has to begin before bind changes the views, so that those changes are
            // animated.
            TransitionManager.beginDelayedTransition(holder.itemView as ViewGroup)
            val entry: EntryItem = EntryItem(context, target)
            // The preference defaults to false, so the label is shown unless the home screen hides
            // labels.
            entry.setLabelHidden(entry.appContext().preferences().getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false))
            entry.bind(holder)
            val label = holder.label
            label.setTextColor(wrapper.resolveColor(R.attr.onWallpaperColor))
            label.setShadowLayer(
                wrapper.resolveFloat(android.R.attr.shadowRadius),
                wrapper.resolveFloat(android.R.attr.shadowDx),
                wrapper.resolveFloat(android.R.attr.shadowDy),
                wrapper.resolveColor(R.attr.shadowColorOnWallpaper)
            )
        }
    }

    /**
     * This needs both the shortcut and its stored record; if either is still null the call does
     * nothing.
     */
    private fun updatePreviewIcon() {
        val target = iconTarget
        val fileRecord = currentIcon
        if (target != null && fileRecord != null) {
            viewModelProvider.activity.lifecycleScope.launch {
                // The icon is assigned only after the block returns, and it becomes null when the
                // activity no longer resolves.
                target.loadedIcon = withContext(Dispatchers.Main) {
                    val info = context.iconPackProvider().getLauncherActivityInfo(target.appInfo)
                    if (info != null) {
                        context.shapeProvider().getPreferredShape()
                        val iconPack = context.iconProvider().getIconPack()
                        val bitmapFactory = context.iconProvider().getBitmapFactory()
                        val shapeInfo = "CURRENT_ICON_SHAPE_PATH_STRING: " + IconDrawable.currentShapePath.get()
                        // A factory result of null passes null bytes to fromBytes.
                        IconDrawable.fromBytes(bitmapFactory.getIconData(info, fileRecord, iconPack, null, false)?.data)
                    } else null
                }
                // The redraw runs after the assignment so that the new icon is bound.
                onPreviewChanged()
            }
        }
    }
}

/** The app the look preview shows: the launcher itself, with the icon pack, shape, font and colors chosen. */
private object PreviewApp {
    val componentName = ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity")
}

/** The preview tile does nothing when touched. */
private class ClickHandler : ItemInfo2 by ItemInfo2.NONE

/** The app tile of the preview, bound as the home screen binds it; its label hidden when the home hides labels. */
private class EntryItem(private val launcher: AppComponent, private val app: AppShortcut) {
    /**
     * Labels start visible until setLabelHidden is called.
     */
    private var labelHidden = false

    fun setLabelHidden(hidden: Boolean) {
        labelHidden = hidden
    }

    fun appContext(): AppComponent = launcher

    fun bind(holder: IconTextPreference) {
        holder.bindItem(app)
        // INVISIBLE rather than GONE keeps the label's space, so the tile keeps its size when
        // labels are hidden.
        holder.textView.visibility = if (labelHidden) View.INVISIBLE else View.VISIBLE
    }
}

private fun AppComponent.preferences() = preferences

private val LookSettingsScreen.changedKeys get() = getChangedKeys()

// The settings activity: a font change shows the section again, so that it is drawn in the new font
private val SettingsViewModelProvider.activity: BaseActivity get() = getActivity()

private fun SettingsViewModelProvider.fontSettingsProvider(): IconSelectionListener = getNavigation()

private fun IconSelectionListener.setFont(move: SettingsScreen.PendingMove) = navigateTo(move)

// The items of the home screen, which the preview follows
private fun AppComponent.appCallbacks(): WorkspaceModel = shareModel

/**
 * The safe cast yields null for items that are not app shortcuts.
 */
private fun WorkspaceModel.getIconShapeTarget(id: Int, includeHidden: Boolean): AppShortcut? =
    getAppShortcut(id, includeHidden) as? AppShortcut

// The stored record of the preview app (the App table) of the user running the launcher
private fun AppComponent.appSettingsProvider(): Database = database

private fun Database.getAppSettings(): AbstractStorage = itemDao()

private fun AbstractStorage.getPackageShortcut(packageName: String, className: String, user: Long): FileRecord? =
    findEntry(packageName, className, user)

private fun AppComponent.shapeProvider(): UserManager2 = analytics2

/**
 * This returns the serial number of the current process's user handle, which is used as the user
 * in getPackageShortcut.
 */
private fun UserManager2.getPreferredShape(): Long = getSerialNumber(Process.myUserHandle())

// The home theme (dark text or not, black or not) the preview is drawn in
private fun ThemingManager.getTheme(): Int = baseHomeThemeRes

/**
 * If the attribute does not resolve, TypedValue keeps its default resourceId of 0.
 */
private fun Context.resolveResourceId(attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.resourceId
}

private fun Context.resolveFloat(attr: Int): Float {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // A TYPE_FLOAT value is read as a float; any other type converts its raw data, so an integer 2
    // becomes 2.0f.
    return if (value.type == TypedValue.TYPE_FLOAT) value.float else value.data.toFloat()
}

// The icon of the preview app made anew with the current icon pack and shape
private fun AppComponent.iconPackProvider(): LauncherApps = launcherApps

/**
 * The ACTION_MAIN intent is pinned to the key's component; a key with no user falls back to this
 * process's user, and resolveActivity returns null when nothing matches.
 */
private fun LauncherApps.getLauncherActivityInfo(key: ComponentKey): LauncherActivityInfo? =
    resolveActivity(Intent(Intent.ACTION_MAIN).setComponent(key.componentName), key.user ?: Process.myUserHandle())

private fun AppComponent.iconProvider(): AdaptiveIconManager = iconManager

/**
 * A null pack means the icon is built without one.
 */
private fun AdaptiveIconManager.getIconPack(): IconPack? = loadIconPackOnce()

private fun AdaptiveIconManager.getBitmapFactory(): IconBitmapFactory = createIconAdapter()

/**
 * This forwards all arguments unchanged; the caller passes no source and no round icon.
 */
private fun IconBitmapFactory.getIconData(
    info: LauncherActivityInfo,
    item: FileRecord,
    pack: IconPack?,
    source: IconSource2?,
    useRoundIcon: Boolean
): IconBitmapData? = getLauncherIcon(info, item, pack, source, useRoundIcon)
