package app.launcher

import android.transition.TransitionManager
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import app.launcher.IconDrawable
import dralalio.launcher.settings.SettingsViewModelProvider
import com.rishabhharit.roundedimageview.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LookSettingsFragment(viewModelProvider: SettingsViewModelProvider, pendingMove: SettingsScreen.PendingMove) :
    SettingsScreen(viewModelProvider, pendingMove, R.layout.settings_screen_look), DataListener {

    private val lookSettings = pendingMove.holder as LookSettingsScreen
    private val previewContainer: FrameLayout = rootView.findViewById(R.id.hsi_preview_container)
    private val previewBackground: RoundedImageView = rootView.findViewById(R.id.hsi_preview_background)
    private val previewView: ViewGroup = previewContainer.findViewById(R.id.hsi_preview)
    private var iconTarget: AppShortcut? = null
    private var currentIcon: FileRecord? = null
    private val observer = Observer<String> { key ->
        when (key) {
                "dralalio.launcher.key.FONT_TYPE" -> viewModelProvider.fontSettingsProvider().setFont(pendingMove)
                "dralalio.launcher.key.ICON_PACK_PACKAGE", "dralalio.launcher.key.ICON_SHAPE" -> updatePreviewIcon()
            else -> onPreviewChanged()
        }
    }

    init {
        context.appCallbacks().register(this)
        lookSettings.changedKeys.observeForever(observer)
        viewModelProvider.activity.lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                val appSettings = context.appSettingsProvider().getAppSettings()
                currentIcon = appSettings.getPackageShortcut(PreviewApp.componentName.packageName, PreviewApp.componentName.className,
                    context.shapeProvider().getPreferredShape())
                iconTarget = currentIcon?.id?.let { context.appCallbacks().getIconShapeTarget(it, true) }
            }
            onPreviewChanged()
        }
    }

    override fun animateOut() {
        lookSettings.changedKeys.removeObserver(observer)
        context.appCallbacks().unregister(this)
        super.animateOut()
    }

    override fun onDataChanged(desktop: List<AppEntry>, drawer: List<AppEntry>, trash: List<AppEntry>) {
        onPreviewChanged()
    }

    private fun onPreviewChanged() {
        val target = iconTarget
        if (target != null) {
            val wrapper = ContextThemeWrapper(viewModelProvider.activity, context.themeProvider().getTheme())
            previewBackground.setImageDrawable(viewModelProvider.activity.getDrawable(wrapper.resolveResourceId(R.attr.previewBackgroundDrawable)))
            val holder = IconTextPreference(context, ClickHandler(), previewView)
            TransitionManager.beginDelayedTransition(holder.itemView as ViewGroup)
            val entry: EntryItem = BlacklistEntry(context, 0, DisplayMode.NONE, 0, target)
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

    private fun updatePreviewIcon() {
        val target = iconTarget
        val fileRecord = currentIcon
        if (target != null && fileRecord != null) {
            viewModelProvider.activity.lifecycleScope.launch {
                target.icon = withContext(Dispatchers.Main) {
                    val info = context.iconPackProvider().getLauncherActivityInfo(target.appInfo)
                    if (info != null) {
                        context.shapeProvider().getPreferredShape()
                        val iconPack = context.iconProvider().getIconPack()
                        val bitmapFactory = context.iconProvider().getBitmapFactory()
                        val shapeInfo = "CURRENT_ICON_SHAPE_PATH_STRING: " + IconDrawable.currentShapePath.get()
                        IconDrawable.fromBytes(bitmapFactory.getIconData(info, fileRecord, iconPack, null, false)?.data)
                    } else null
                }
                onPreviewChanged()
            }
        }
    }
}
