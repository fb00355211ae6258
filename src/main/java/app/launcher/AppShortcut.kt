/*
 * Wraps one app's launcher activity as a list entry: construction builds a ComponentKey from the
 * container and class name, and bindInfo then copies the info's flags, timestamp and display
 * fields into the entry. Bit masks over the stored flags decide visibility, availability and
 * dragging. Opening starts the cached launch intent directly when isUserEnabled holds, and
 * otherwise hands off to launcher.appLauncher. Removal asks the system uninstaller first with
 * ACTION_DELETE and then with ACTION_UNINSTALL_PACKAGE.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat.startActivity
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.util.ViewAnimations
import app.launcher.FeatureFlags

class AppShortcut(coreComponent: CoreComponent, info: AppInfo) : AppEntry(coreComponent, PackageUser(coreComponent, info), EntryKey(info.id, 0)) {

    val appInfo: ComponentKey = ComponentKey(container, info.className)

    /**
     * The JVM name differs because the appInfo property already produces a getAppInfo getter, and
     * two methods with that signature would clash.
     */
    @JvmName("appInfoKey")
    fun getAppInfo(): ComponentKey = appInfo

    /**
     * This is computed once at construction, and it picks which of the two launch paths onOpen
     * takes.
     */
    private val isUserEnabled: Boolean = coreComponent.analytics2.isMyUser(appInfo.user)

    private var timestamp : Long = 0L
    private var isSystemApp = false
    private var flags = 0

    /**
     * The intent is built once and shared, so onOpen overwrites its source bounds on every launch.
     */
    private val launchIntentLazy = lazy { createLaunchIntent() }

    private val appUsageIntent : Intent? by lazy {
        if(!FeatureFlags.isAtLeastPie) {
            return@lazy null
        }
        val intent = Intent(Settings.ACTION_APP_USAGE_SETTINGS)
                .putExtra(Intent.EXTRA_PACKAGE_NAME, appInfo.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Offered only if at least one resolved activity has application flags set
        return@lazy if(context.packageManager.queryIntentActivities(intent, 0).all { (it?.activityInfo?.applicationInfo?.flags ?: 0) == 0 }) {
            null
        } else {
            intent
        }
    }

    /**
     * This runs after the field initializers above it, so the values that bindInfo assigns are not
     * reset by timestamp = 0L and the others.
     */
    init {
        bindInfo(info)
    }

    private val launchIntent
    inline get() = launchIntentLazy.value

    private fun createLaunchIntent(): Intent {
        return Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(appInfo.componentName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }

    val timeStamp : Long
        get() {
            return this.timestamp
        }

    /** The smallest screen width (dp) the app asks for; 0 when it names none or is gone. */
    val width: Int
        get() = try {
            context.packageManager.getApplicationInfo(appInfo.packageName, 0).requiresSmallestWidthDp
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            0
        }

    fun hasAppUsageIntent(): Boolean {
        return appUsageIntent != null
    }

    fun launchAppUsage(view : View) {
        val intent = appUsageIntent ?: run {
            ErrorReporter.showUnknownError(context)
            return
        }

        val context = this.context

        intent.addTaskFlags()
        intent.sourceBounds = view.screenBounds

        // The clip-reveal options are used when available, and the slide-in options otherwise.
        val options = ViewAnimations.makeClipRevealOptions(view) ?: ViewAnimations.makeSlideInBottomOptions(context)

        try {
            context.startActivity(intent, options)
        } catch (e : ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e : Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }
    }

    fun isSystemApp(): Boolean {
        return this.isSystemApp
    }

    /**
     * The stored icon bytes are looked up by key.id. Any failure, or a missing row, yields null.
     */
    override fun createIcon(): Drawable? {
        try {
            val app = app
            val b = app.database.appDao().getIcon(key.id)
            if (b != null) {
                val drawable = AdaptiveIconManager.createIcon(b)
                drawable?.isAvailable = isAvailable
                return drawable
            }
        } catch (ignored: Exception) {
        }

        //if we couldn't get the application icon - ignore the reason
        return null
    }

    override fun isDeletable(): Boolean {
        return isVisible
    }

    override fun canDrag(): Boolean {
        return !isSystemApp
    }

    override fun isDragging(): Boolean {
        return (flags and 0x40) == 0x40
    }

    override val isVisible: Boolean
        get() {
            // Visible only when both bits of 0x300 are clear. For example, 0x200 hides the entry
            // but leaves it available.
            return (flags and 0x300) == 0
        }

    override val canPin: Boolean
        inline get() = true

    override fun isPersistable(): Boolean
        = true

    val isAvailable: Boolean
        get() {
            // 0x580 shares bit 0x100 with the visibility mask, so flags 0x100 make the entry both
            // hidden and unavailable.
            return (flags and 0x580) == 0
        }

    override fun onOpen(launcher: AppComponent, view : View, item: ListItemBase, bundle: Bundle?) {
        try {
            if (isUserEnabled) {
                launchIntent.setSourceBounds(view?.screenBounds)
                startActivity(context, launchIntent, bundle)
            } else launcher.appLauncher.openApp(appInfo, view?.screenBounds, bundle)
            // open runs only after the start call returns without throwing.
            open(launcher, item)
        } catch (ignored: Exception) {
            // A hidden entry shown from a view gets the details dialog, and every other failure
            // shows the not-available message.
            if (!isVisible && view != null) {
                DetailsDialog.showFromView(launcher, view, this)
            } else ErrorReporter.showAppNotAvailable(context)
        }
    }

    override fun onBoundsChanged(launcher: AppComponent, bounds: Rect, bundle: Bundle?) {
        launcher.appLauncher.updateBounds(appInfo, bounds, bundle)
    }

    fun bindInfo(info: AppInfo) {
        // Rebinding requires the same package and class, so the same entry can be refreshed with
        // newer info for its component.
        if (appInfo.packageName != info.packageName || appInfo.className != info.className) throw IllegalArgumentException("Component name doesn't match: ${appInfo.componentName} vs ${ComponentName(info.packageName, info.className)}")
        this.isSystemApp = (info.flags and 0x8) != 0
        this.flags = info.flags
        this.timestamp = info.lastUpdate
        // The alphabet section is keyed by subtitle, not by title.
        bind(info.id, info.title, info.subtitle, null, info.category, AlphabetSection(info.subtitle), info.column, info.row)
    }

    override fun onItemRemoved(launcher: AppComponent) {
        val packageName = appInfo.packageName
        val packageUri = Uri.parse("package:$packageName")
        try {
            // setData replaces the package URI passed to the constructor with one that carries the
            // class name as a fragment.
            context.startActivity(Intent(Intent.ACTION_DELETE, packageUri)
                    .setData(Uri.fromParts("package", packageName, appInfo.className))
                    .putExtra(Intent.EXTRA_USER, appInfo.user)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ingored: ActivityNotFoundException) {
            try {
                // The fallback sends only the package URI, without the user extra.
                context.startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showAppNotAvailable(context)
                e.logError()
            }
        }
    }
}
