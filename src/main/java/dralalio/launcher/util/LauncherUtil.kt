/*
 * Collects stateless helpers for a home-screen app, gathered in one object: haptic feedback,
 * starting activities and pending intents with launch animations, checks on the default home app,
 * storage, power and device properties, widget preview rendering, sorted-list edits and coroutine
 * retry loops. The launch helpers build an Intent, add task flags and animation options, start it
 * and turn a missing target into an ErrorReporter message rather than an exception.
 * openHomeSettings falls back to launchHomeViaFakeActivity when the settings screen cannot be
 * started. vibrate relies on isHapticFeedbackEnabled, which reads system settings through
 * getSettingBoolean. The object keeps no mutable state.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.Looper
import android.os.Parcelable
import android.os.PowerManager
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.Toast
import app.launcher.ErrorReporter
import app.launcher.addTaskFlags
import app.launcher.screenBounds
import app.launcher.logError
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.ui.HomeActivity
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Collections
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

object LauncherUtil {

    /**
     * Returns false without vibrating when haptic feedback is off or the device has no vibrator,
     * so callers can tell whether feedback was given.
     */
    fun vibrate(context: Context): Boolean {
        if (!isHapticFeedbackEnabled(context)) return false

        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) return false

        when {
            // Android 10 and later play the predefined click effect. Oreo and later play a
            // waveform with timings 0, 10, 20 and 30 ms and a repeat index of -1, which plays it
            // once. Older releases use the plain 30 ms vibration.
            SdkVersionFlags.isAtLeastAndroid10 -> vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            SdkVersionFlags.isAtLeastOreo -> vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 10, 20, 30), -1))
            else -> vibrator.vibrate(30)
        }
        return true
    }

    /**
     * The default options are built from the context on each call. The chooser gets no title, and
     * preferNewTask is passed on to addTaskFlags.
     */
    fun startChooser(
        context: Context,
        intent: Intent,
        options: Bundle? = ViewAnimations.makeSlideInBottomOptions(context),
        preferNewTask: Boolean = true
    ) {
        try {
            // createChooser wraps the intent, so the flags and options apply to the chooser and
            // not to the wrapped intent.
            val chooser = Intent.createChooser(intent, null)
            chooser.addTaskFlags(preferNewTask)
            context.startActivity(chooser, options)
        } catch (ignored: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(context)
        }
    }

    /** Starts [intent] in a new task; an app that is gone is reported. */
    fun startIntent(context: Context, intent: Intent) {
        try {
            context.startActivity(Intent(intent).addTaskFlags(), ViewAnimations.makeSlideInBottomOptions(context))
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        }
    }

    /**
     * Uses a clip-reveal animation from the view in place of the default slide-in from the bottom.
     */
    fun startChooserFromView(context: Context, intent: Intent, view: View) {
        val options = ViewAnimations.makeClipRevealOptions(view)
        startChooser(context, intent, options)
    }

    /**
     * Reaches the hidden StatusBarManager through reflection. Any failure, such as a missing class
     * or method or a denied call, is only printed and leaves the panel closed.
     */
    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandNotificationsPanel(context: Context) {
        try {
            val statusbarManager = Class.forName("android.app.StatusBarManager")
            val expand = statusbarManager.getMethod("expandNotificationsPanel")

            val statusbarService = context.getSystemService("statusbar")
            expand.invoke(statusbarService)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Schedules HomeActivity to start 100 ms from now and then kills the process. The alarm must
     * be set before exitProcess, because nothing after that call runs. FLAG_CANCEL_CURRENT
     * replaces any pending intent already created with the same request code.
     */
    fun restartApp(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager == null) {
            ErrorReporter.showUnknownError(context)
            return
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            15476,
            Intent(context, HomeActivity::class.java),
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        exitProcess(0)
    }

    /**
     * The fake component is enabled only around the HOME start and is then put back to its
     * manifest default. Both calls use DONT_KILL_APP so the running process survives the change.
     */
    private fun launchHomeViaFakeActivity(context: Context) {
        try {
            val pm = context.packageManager
            val fakeActivity = ComponentName(context, FakeActivity::class.java)

            // enable fake activity
            pm.setComponentEnabledSetting(fakeActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

            // launch home activity in a new task
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)

            // reset fake activity to its default state again
            pm.setComponentEnabledSetting(fakeActivity, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
        } catch (ignored: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(context)
        } catch (e: Exception) {
            ErrorReporter.showUnknownError(context)
            ErrorReporter.recordException(e)
        }
    }

    /**
     * sourceBounds and the clip-reveal options are left null when view is null. In that case the
     * slide-in options are used instead.
     */
    fun openHomeSettings(context: Context, view: View?) {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        intent.addTaskFlags()
        intent.sourceBounds = view?.screenBounds
        val activityOptions = ViewAnimations.makeClipRevealOptions(view)
            ?: ViewAnimations.makeSlideInBottomOptions(context)

        var success = false
        try {
            context.startActivity(intent, activityOptions)
            success = true
        } catch (ignored: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        } catch (e: Exception) {
            ErrorReporter.reportUnknownError(context, e)
        }

        // fall back to switching the home screen via the fake activity
        if (!success) {
            launchHomeViaFakeActivity(context)
        }
    }

    /**
     * Restricting the HOME intent to this package makes it resolve to this app's own home
     * activity. The custom animation uses no enter animation (0) and fades the old screen out.
     */
    fun launchHomeWithAnimation(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .setPackage(context.packageName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val options = ActivityOptions.makeCustomAnimation(context, 0, android.R.anim.fade_out).toBundle()
        context.startActivity(intent, options)
    }

    /**
     * Checks if the external storage is mounted.
     */
    fun isExternalStorageMounted(context: Context): Boolean = try {
        // When the primary storage is removable, its state decides the result. Otherwise the
        // answer depends on a secondary removable directory, and the result is false when there is
        // none. Any exception is logged and also reported as false.
        if (Environment.isExternalStorageRemovable()) {
            Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        } else {
            // Prefer the secondary (=removable) storage
            val removableDir = context.getExternalFilesDirs(null)?.firstOrNull { d -> d != null && Environment.isExternalStorageRemovable(d) }
            (removableDir != null) && (Environment.getExternalStorageState(removableDir) == Environment.MEDIA_MOUNTED)
        }
    } catch (e: Exception) {
        e.logError()
        false
    }

    fun isLauncherDefault(context: Context): Boolean = isDefaultLauncher(context)

    /**
     * Resolves the HOME intent with no flags and compares the resolved activity's package with
     * this app's package. A null resolution or activityInfo gives false, while an exception is
     * logged and treated as true.
     */
    fun isDefaultLauncher(context: Context): Boolean {
        val resolveInfo = context.packageManager
            .resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        return try {
            resolveInfo != null && resolveInfo.activityInfo != null &&
                context.packageName == resolveInfo.activityInfo.packageName
        } catch (ignored: Exception) {
            ignored.logError()
            true
        }
    }

    fun copyToClipboard(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The same text is used as both the clip label and the clip content.
        val clip = ClipData.newPlainText(text, text)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(context, R.string.dialog_debug_copied_text_confirmation, Toast.LENGTH_SHORT).show()
    }

    /**
     * Looks up in the system settings whether vibration / haptic feedback is enabled on this device.
     */
    private fun isHapticFeedbackEnabled(context: Context): Boolean {
        val contentResolver = context.contentResolver

        // "vibrate_on" is checked first and HAPTIC_FEEDBACK_ENABLED second. The first setting that
        // exists decides the result, even if the second one would say otherwise.
        var hapticFeedbackEnabled = getSettingBoolean(contentResolver, "vibrate_on")
        if (hapticFeedbackEnabled != null) {
            return hapticFeedbackEnabled
        }

        hapticFeedbackEnabled = getSettingBoolean(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED)
        if (hapticFeedbackEnabled != null) {
            return hapticFeedbackEnabled
        }

        // default to "enabled" if we can't find the setting
        return true
    }

    /**
     * Returns true only for the value 1, so any other stored integer counts as false. A missing
     * setting makes getInt throw SettingNotFoundException, which becomes null so that the caller
     * can try the next setting.
     */
    private fun getSettingBoolean(contentResolver: ContentResolver, setting: String): Boolean? {
        return try {
            Settings.System.getInt(contentResolver, setting) == 1
        } catch (e: Settings.SettingNotFoundException) {
            null
        }
    }

    private val isHuawei: Boolean get() = Build.MANUFACTURER.equals("huawei", ignoreCase = true)

    /**
     * Only Huawei devices (manufacturer compared case-insensitively) can count. A null property,
     * which comes only from a failed reflective lookup, counts as EMUI. An empty value counts as
     * not EMUI.
     */
    val isEmui: Boolean get() {
        if (!isHuawei) return false

        val emuiVersion = getSystemProperty("ro.build.version.emui")
        return emuiVersion == null || emuiVersion.isNotEmpty()
    }

    @Suppress("TooGenericExceptionCaught")
    private fun getSystemProperty(propertyName: String): String? {
        @SuppressLint("PrivateApi")
        return try {
            // Calls the hidden SystemProperties.get(String) statically, so invoke gets null as the
            // receiver. Null and empty results are both turned into an empty string, which leaves
            // null to mean that the lookup itself failed.
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getDeclaredMethod("get", String::class.java)
            val result = m.invoke(null, propertyName) as String?
            if (result.isNullOrEmpty()) "" else result
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
            null
        }
    }

    /**
     * From Marshmallow on, sends with the fill-in intent and clip-reveal options from the source
     * view. Older releases call plain send(), which drops both. Returns false for a null or
     * cancelled pending intent.
     */
    fun sendPendingIntent(context: Context, p: PendingIntent?, wavyItem: Intent?, source: View): Boolean {
        if (p == null) return false
        if (SdkVersionFlags.isAtLeastMarshmallow) {
            try {
                p.send(context, 0, wavyItem, null, null, null, ViewAnimations.makeClipRevealOptions(source))
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        } else {
            try {
                p.send()
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        }
        return true
    }

    /** Starts [intent] with a reveal from [view]; an app that is gone is reported. */
    fun startActivityFromView(context: Context, intent: Intent, view: View) {
        // Unlike startIntent, this changes the caller's intent in place by adding task flags and
        // the view's bounds.
        intent.addTaskFlags()
        intent.sourceBounds = view.screenBounds
        try {
            context.startActivity(intent, ViewAnimations.makeClipRevealOptions(view))
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showAppNotAvailable(context)
        }
    }

    /**
     * Behaves like sendPendingIntent, but the fill-in intent is optional and defaults to null.
     */
    fun trySendPendingIntent(context: Context, view: View, p: PendingIntent?, fillInIntent: Intent? = null): Boolean {
        if (p == null) return false
        return try {
            if (SdkVersionFlags.isAtLeastMarshmallow) {
                p.send(context, 0, fillInIntent, null, null, null, ViewAnimations.makeClipRevealOptions(view))
            } else {
                p.send()
            }
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }

    private fun isCurrentLooper(looper: Looper): Boolean = Looper.myLooper() == looper

    /**
     * check throws IllegalStateException when the condition fails. Both helpers compare the
     * calling thread's looper with the main looper.
     */
    fun checkNotMainThread() {
        check(!isCurrentLooper(Looper.getMainLooper()))
    }

    fun checkMainThread() {
        check(isCurrentLooper(Looper.getMainLooper()))
    }

    fun renderWidgetPreview(
        core: CoreComponent,
        activity: Activity,
        remoteViews: RemoteViews,
        info: AppWidgetProviderInfo,
        maxWidth: Int
    ): Bitmap? {
        // The RemoteViews are inflated into a throwaway FrameLayout and measured exactly at the
        // provider's widget size. They are then laid out at that size so that draw has bounds. If
        // inflation or layout throws, the method returns null.
        val size = core.widgetSizeProvider.getWidgetSize(info)
        val view: View = try {
            remoteViews.apply(activity, FrameLayout(activity)).also { v ->
                v.measure(
                    View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.EXACTLY)
                )
                v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            }
        } catch (e: Exception) {
            return null
        }
        val measuredWidth = view.measuredWidth
        var measuredHeight = view.measuredHeight

        // scale down only if a smaller positive width is requested
        val width: Int
        val scale: Float
        // Example: a measured view of 400×300 with maxWidth 200 gives scale 0.5, a bitmap of
        // 200×150 and a canvas scaled by half. When maxWidth is 0, negative, or at least 400, the
        // bitmap is 400×300 at scale 1.
        if (maxWidth in 1 until measuredWidth) {
            scale = maxWidth.toFloat() / measuredWidth
            measuredHeight = (measuredHeight * scale).toInt()
            width = maxWidth
        } else {
            scale = 1f
            width = measuredWidth
        }

        val bitmap = Bitmap.createBitmap(width, measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        view.draw(canvas)
        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null)
        return bitmap
    }

    /** Turns a negative binary search result into its insertion index. */
    fun toInsertionIndex(index: Int): Int {
        // Example: a binarySearch result of -3 means the value is not present and would go at
        // index 2. Non-negative indices are returned unchanged.
        if (index < 0) {
            return -(index + 1)
        }
        return index
    }

    /**
     * Returns null when the package is not installed.
     */
    fun getApplicationInfoOrNull(packageManager: PackageManager, packageName: String): ApplicationInfo? = try {
        packageManager.getPackageInfo(packageName, 0).applicationInfo
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * No synchronization is used, so the value must only be read from one thread.
     */
    fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    /** Removes every item of [toRemove] from the [list], which must be sorted by [comparator]. */
    fun <T> removeSorted(list: MutableList<T>, toRemove: List<T>, comparator: Comparator<in T>) {
        // Each item removes at most one equal element. A duplicate in toRemove removes another
        // copy when one exists. Removing elements keeps the list sorted, so later searches stay
        // valid.
        for (item in toRemove) {
            val index = Collections.binarySearch(list, item, comparator)
            if (index >= 0) {
                list.removeAt(index)
            }
        }
    }

    /**
     * Returns null when the extra is missing or holds another Parcelable type.
     */
    fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? =
        intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST) as? LauncherApps.PinItemRequest

    /**
     * Returns null when the request has no extras or the "appWidgetPreview" entry is not a
     * RemoteViews.
     */
    fun getWidgetPreview(request: LauncherApps.PinItemRequest): RemoteViews? =
        request.extras?.get("appWidgetPreview") as? RemoteViews

    /**
     * Runs [block] until it completes without a [BRException], waiting with exponential backoff
     * between the attempts. A failure of the last attempt is ignored.
     */
    suspend fun <T> retryBillingOperation(
        times: Int = Int.MAX_VALUE,
        initialDelay: Long = 500,
        maxDelay: Long = 64000,
        block: suspend (Int) -> T
    ) {
        // The wait doubles after each failure and is capped at maxDelay. With the defaults, the
        // waits are 500, 1000, 2000 ms and so on, reaching 64000 ms after the seventh wait and
        // staying there. Success returns at once, and other exception types propagate.
        var currentDelay = initialDelay
        repeat(times - 1) { attempt ->
            try {
                block(attempt)
                return
            } catch (e: BRException) {
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
        }
        // The last attempt runs after the loop without a following wait. When times is 1, it is
        // the only attempt, with index 0.
        try {
            block(times - 1)
        } catch (e: BRException) {
        }
    }

    /**
     * Runs [block] with exponential backoff between the attempts as long as [shouldRetry] accepts
     * the thrown exception. Returns null if all attempts failed.
     */
    suspend fun <T> retryExponentialBackoff(
        times: Int,
        initialDelay: Long,
        maxDelay: Long,
        shouldRetry: (Exception) -> Boolean,
        block: suspend (Int) -> T
    ): T? {
        // An exception that shouldRetry rejects ends the loop at once with null. Accepted
        // exceptions lead to a wait that doubles each time, capped at maxDelay.
        var currentDelay = initialDelay
        repeat(times - 1) { attempt ->
            try {
                return block(attempt)
            } catch (e: Exception) {
                if (!shouldRetry(e)) return null
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
        }
        // On the last attempt, shouldRetry is still called with the exception, but its answer is
        // ignored and the result is null.
        return try {
            block(times - 1)
        } catch (e: Exception) {
            shouldRetry(e)
            null
        }
    }

    /**
     * A missing setting gives false. Otherwise the setting text is searched for the component in
     * its full flattened form, "package/package.Class", or its short form, "package/.Class".
     */
    fun isComponentInSecureSetting(context: Context, componentClass: Class<*>, settingName: String): Boolean {
        val value = Settings.Secure.getString(context.contentResolver, settingName) ?: return false
        val component = ComponentName(context, componentClass)
        return value.contains(component.flattenToString()) || value.contains(component.flattenToShortString())
    }

    /**
     * Only the direct cause is inspected, not the exception itself or deeper causes.
     */
    fun isBinderFailure(e: Exception): Boolean =
        e.cause is TransactionTooLargeException || e.cause is DeadObjectException

    /**
     * Returns 0 when the package is not installed.
     */
    fun getVersionCode(packageManager: PackageManager, packageName: String): Long = try {
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
    } catch (e: PackageManager.NameNotFoundException) {
        0L
    }

    /**
     * A missing extra counts as valid. Only a present extra of another type fails the check.
     */
    fun hasValidParcelableExtra(intent: Intent, key: String, type: Class<*>): Boolean {
        val extra = intent.getParcelableExtra<Parcelable>(key)
        return extra == null || type.isInstance(extra)
    }

    fun isPowerSaveMode(context: Context): Boolean {
        // A missing power service counts as not being in power-save mode.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        return powerManager != null && powerManager.isPowerSaveMode
    }

    /** Checks whether the intent is a plain launcher intent of a single activity without data or extras. */
    fun isSimpleLaunchIntent(intent: Intent?): Boolean {
        // Requires ACTION_MAIN, an explicit component, exactly the LAUNCHER category and no data.
        // An intent that otherwise matches but carries even one extra key gives false.
        if (intent != null && Intent.ACTION_MAIN == intent.action &&
            intent.component != null && intent.categories != null && intent.categories.size == 1 &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) && TextUtils.isEmpty(intent.dataString)
        ) {
            val extras = intent.extras
            return extras == null || extras.keySet().isEmpty()
        }
        return false
    }

    /**
     * Only SUCCESS counts. Any other result code, such as one asking for an update, gives false.
     */
    fun isGooglePlayServicesAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * Only -1 is rejected. Every other value, including other negative numbers, is returned
     * unchanged.
     */
    fun requireValidSerialNumber(serialNumber: Long): Long {
        if (serialNumber == -1L) {
            throw EntityException("serial number invalid")
        }
        return serialNumber
    }
}
