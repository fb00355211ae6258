package app.launcher

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Bundle
import android.provider.Settings
import dralalio.launcher.ui.BaseActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The launcher's link to its activities: which one is shown, the permission and activity results they
 * receive, the clock ticks while one is started, and the requests posted to the home activity
 * (status bar actions, recreation).
 */
class ActivityEventHub {

    /** Told of the results an activity receives; returns true when it handled the result. */
    interface ActivityListener {
        fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    /** Holds [ScrollbarCallback]s and tells them of the launcher's stop and the clock ticks. */
    class CallbackList {
        /**
         * A copy-on-write set: a callback may add or remove callbacks during a dispatch, since
         * iteration runs over a snapshot. Adding the same callback twice keeps one.
         */
        private val callbacks = CopyOnWriteArraySet<ScrollbarCallback>()

        fun addListener(callback: ScrollbarCallback) {
            callbacks.add(callback)
        }

        fun removeListener(callback: ScrollbarCallback) {
            callbacks.remove(callback)
        }

        fun addObserver(callback: ScrollbarCallback) = addListener(callback)

        fun removeObserver(callback: ScrollbarCallback) = removeListener(callback)

        fun dispatchStop() = callbacks.forEach { it.onStop() }

        fun dispatchHostStart(time: Long) = callbacks.forEach { it.onHostStarted(time) }

        fun dispatchHostStop() = callbacks.forEach { it.onHostStopped() }

        /**
         * Each tick reaches a callback twice, as onTimeTick and then onInterval, with the same
         * time.
         */
        fun dispatchTimeTick(time: Long) = callbacks.forEach {
            it.onTimeTick(time)
            it.onInterval(time)
        }
    }

    /** Holds the listeners of the home screen's start and stop. */
    class LifecycleListeners {
        private val listeners = CopyOnWriteArraySet<HomeLifecycleListener>()

        fun register(listener: HomeLifecycleListener) {
            listeners.add(listener)
        }

        fun unregister(listener: HomeLifecycleListener) {
            listeners.remove(listener)
        }

        fun dispatchStart(time: Long) = listeners.forEach { it.onStart(time) }

        fun dispatchStop() = listeners.forEach { it.onStop() }
    }

    /** The status bar and scroll requests posted to the home activity. */
    class StatusBarActions {
        /**
         * tryEmit never suspends. With no collector the action is dropped; with 16 actions already
         * waiting it returns false and the action is lost.
         */
        private val actions = MutableSharedFlow<StatusBarAction>(extraBufferCapacity = 16)

        val flow: SharedFlow<StatusBarAction>
            get() = actions

        fun post(action: StatusBarAction) {
            // The result of tryEmit is ignored, so a lost action goes unnoticed.
            actions.tryEmit(action)
        }

        /** Posts [action]; the name the settings entry points call it by. */
        fun logEvent(action: StatusBarAction) = post(action)

        fun perform(action: StatusBarAction) = post(action)

        fun setAction(action: StatusBarAction) = post(action)

        fun setPendingAction(action: StatusBarAction) = post(action)
    }

    /** Asks the home activity to be recreated. */
    class Recreator {
        /**
         * As with the status bar actions: no collector, or 4 waiting, loses the request.
         */
        private val actions = MutableSharedFlow<RecreateAction>(extraBufferCapacity = 4)

        val flow: SharedFlow<RecreateAction>
            get() = actions

        fun recreate(action: RecreateAction) {
            actions.tryEmit(action)
        }
    }

    private val activityListeners = CopyOnWriteArraySet<ActivityListener>()
    /**
     * Actions wait here until the next resume, then run once and are removed.
     */
    private val pendingActions = CopyOnWriteArrayList<(WeakReference<BaseActivity>) -> Unit>()
    private val activityObservers = CopyOnWriteArrayList<(WeakReference<BaseActivity>) -> Unit>()
    /**
     * Weak, so this field alone never keeps an activity from being collected.
     */
    private var currentActivity: WeakReference<BaseActivity>? = null
    /**
     * The number of started BaseActivities. The tick receiver and the start and stop dispatches
     * follow its change from 0 and back to 0.
     */
    private var startedActivities = 0
    private var tickReceiver: BroadcastReceiver? = null

    val scope: CoroutineScope = MainScope()

    /** The screen density, for sizes computed without a view at hand. */
    val density: Float
        get() = Resources.getSystem().displayMetrics.density

    /** The ScrollbarCallbacks told of the launcher's stop and of every clock tick. */
    val settings = CallbackList()
    /**
     * callbacks, settings, launchFlow, context, busyState and themeRecreator give two names to one
     * object each.
     */
    val callbacks: CallbackList
        get() = settings

    /** The home screen's start and stop listeners. */
    val listeners = LifecycleListeners()

    val context = StatusBarActions()
    val launchFlow: StatusBarActions
        get() = context
    val statusBarActions: SharedFlow<StatusBarAction>
        get() = context.flow

    val themeRecreator = Recreator()
    val busyState: Recreator
        get() = themeRecreator
    val recreateActions: SharedFlow<RecreateAction>
        get() = themeRecreator.flow

    fun recreator(): Recreator = themeRecreator

    private val animations = MutableStateFlow(true)
    val animationsEnabled: StateFlow<Boolean>
        get() = animations

    /** Set while a screen loads its content. */
    val loading = MutableStateFlow(false)

    /** Set while a search or an upload runs. */
    val isBusy = MutableStateFlow(false)

    /** The activity listeners; one registry serves both names. */
    val registry: ActivityEventHub
        get() = this

    /** Registers this hub for the lifecycle of every activity of [application]. */
    fun attach(application: Application) {
        // Only BaseActivity instances reach the hub's handlers. A destroyed activity of any kind
        // clears the current one when it is that same object.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                if (activity is BaseActivity) this@ActivityEventHub.onActivityStarted(activity)
            }
            override fun onActivityResumed(activity: Activity) {
                if (activity is BaseActivity) this@ActivityEventHub.onActivityResumed(activity)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                if (activity is BaseActivity) this@ActivityEventHub.onActivityStopped(activity)
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity?.get() === activity) currentActivity = null
            }
        })
    }

    private val uiDispatcher = common.UiDispatcher()

    /** Tells the item-list listeners (the shortcut manager) of updated and reloaded items. */
    fun getDispatcher(): common.UiDispatcher = uiDispatcher

    fun addListener(listener: ActivityListener) {
        activityListeners.add(listener)
    }

    fun removeListener(listener: ActivityListener) {
        activityListeners.remove(listener)
    }

    /** Listens for the results of the activities. */
    fun watchActivity(listener: ActivityListener) = addListener(listener)

    /** Runs [action] with the shown activity, or with the next one shown when none is. */
    fun notifyActivities(action: (WeakReference<BaseActivity>) -> Unit) {
        val current = currentActivity
        // A reference whose activity was collected counts as no activity, so the action is queued.
        if (current?.get() != null) {
            action(current)
        } else {
            pendingActions.add(action)
        }
    }

    fun runOnActivity(action: (WeakReference<BaseActivity>) -> Unit) = notifyActivities(action)

    fun withActivity(action: (WeakReference<BaseActivity>) -> Unit) = notifyActivities(action)

    /** Runs [observer] with every activity shown from now on, and with the shown one. */
    fun observe(observer: (WeakReference<BaseActivity>) -> Unit) {
        activityObservers.add(observer)
        // The observer runs now when an activity is shown, and again on every later resume.
        currentActivity?.takeIf { it.get() != null }?.let(observer)
    }

    /** Runs [observer] once, with the shown activity or the next one shown (the settings' closer: not every later activity). */
    fun addActivityObserver(observer: (WeakReference<BaseActivity>) -> Unit) = notifyActivities(observer)

    fun onActivityStarted(activity: BaseActivity) {
        val context = activity.applicationContext
        // Counted first. Animations count as off only when the animator duration scale is 0. A
        // missing setting reads as 1.
        startedActivities++
        animations.value = Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) != 0f
        // The receiver exists only while some activity is started. The ticks and the start
        // dispatch therefore begin once per run of started activities, not once per activity.
        if (tickReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    settings.dispatchTimeTick(System.currentTimeMillis())
                }
            }
            // ACTION_TIME_TICK comes every minute and reaches only receivers registered in code.
            // The application context lets the receiver outlive the activity that registered it.
            context.registerReceiver(receiver, IntentFilter(Intent.ACTION_TIME_TICK))
            tickReceiver = receiver
            listeners.dispatchStart(System.currentTimeMillis())
            settings.dispatchHostStart(System.currentTimeMillis())
        }
    }

    fun onActivityResumed(activity: BaseActivity) {
        val reference = WeakReference(activity)
        currentActivity = reference
        // Observers hear the resume before the pending actions run.
        activityObservers.forEach { it(reference) }
        // Snapshot and clear before running, so each pending action runs exactly once.
        val pending = pendingActions.toList()
        pendingActions.clear()
        pending.forEach { it(reference) }
    }

    fun onActivityStopped(activity: BaseActivity) {
        startedActivities--
        if (startedActivities <= 0) {
            // Clamped at 0. Otherwise an unmatched stop would leave the count low, and a later
            // stop would end the ticks while an activity is still started.
            startedActivities = 0
            tickReceiver?.let {
                try {
                    // Unregistered on the application context, as it was registered. A receiver
                    // that was not registered throws IllegalArgumentException, which is reported,
                    // not rethrown.
                    activity.applicationContext.unregisterReceiver(it)
                } catch (e: IllegalArgumentException) {
                    ErrorReporter.recordException(e)
                }
            }
            // Cleared even after a failed unregister, so the next start registers a fresh
            // receiver.
            tickReceiver = null
            // Stop order: the callbacks' onStop, then onHostStopped, then the lifecycle listeners.
            settings.dispatchStop()
            settings.dispatchHostStop()
            listeners.dispatchStop()
        }
    }

    /** Called by every activity when it is created. */
    fun onActivityCreated(activity: BaseActivity) {
        // Set only when no activity is current. A resume replaces it anyway.
        if (currentActivity?.get() == null) currentActivity = WeakReference(activity)
    }

    /** Called by every activity when it is destroyed. */
    fun onActivityDestroyed(activity: BaseActivity) {
        if (currentActivity?.get() === activity) currentActivity = null
    }

    /** Called by the activity with the answer to one permission of a request; true when a listener handled it. */
    fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean =
        activityListeners.any { it.onPermissionResult(activity, requestCode, permission, granted) }

    /** Called by the activity with the answer to a permission request: every listener hears it (the one that asked and those that read with it). */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Unlike onPermissionResult, every listener hears each permission whatever it returns. A
        // permission with no grant result counts as denied.
        permissions.forEachIndexed { index, permission ->
            val granted = grantResults.getOrNull(index) == android.content.pm.PackageManager.PERMISSION_GRANTED
            for (listener in activityListeners) {
                listener.onPermissionResult(activity, requestCode, permission, granted)
            }
        }
    }

    /** Called by the activity with a result it received; true when a listener handled it. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityListeners.any { it.onActivityResult(activity, requestCode, resultCode, data) }
}
