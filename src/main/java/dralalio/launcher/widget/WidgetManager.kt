/*
 * Adds app widgets to the launcher and builds their views. It lists installed providers across
 * user profiles and runs the allocate, bind and configure steps for a new widget, then finishes by
 * launching AddWidgetCoroutine. A new widget's state lives in pendingRequest. That request goes to
 * an activity right away or once appConfig offers one, and onActivityResult moves it on step by
 * step. Stored cells pass through createWidgetView, which uses flag bits to finish restored
 * bindings before inflating a host view or a placeholder. Database writes run in coroutines on
 * app, and failures are reported to ErrorReporter instead of thrown.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.view.View
import app.launcher.ActivityEventHub
import app.launcher.AppEntry
import app.launcher.ComponentKey
import app.launcher.ErrorReporter
import app.launcher.ItemChangeTracker
import app.launcher.ItemInfo
import app.launcher.LauncherSettings
import app.launcher.ScrollbarCallback
import app.launcher.SingletonFeed
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives activity results, host start and stop events, and activity notifications as a listener.
 * create() picks the class to use from the platform version, so new instances should come from
 * there.
 */
open class WidgetManager(val app: AppComponent) : ActivityEventHub.ActivityListener,
    ScrollbarCallback {

    private val context = app.context
    private val userProfiles = app.analytics2
    private val prefs = app.feeds
    /**
     * It is protected so that subclasses can query the framework directly.
     */
    protected val appWidgetManager = AppWidgetManager.getInstance(context)
    /**
     * Every widget id this class allocates, deletes or builds a view for goes through this host.
     */
    private val widgetHost = BaseModule(app)

    /**
     * Add widget request
     */
    class PendingRequest(
        val type: Int,
        val appWidgetId: Int = -1,
        val providerInfo: AppWidgetProviderInfo,
        val callback: WidgetManager.ConfigureCallback?,
        val allowConfigure: Boolean = true,
        val options: SingletonFeed
    )

    /**
     * isReady is checked before a request is accepted, before creation is finished, and after a
     * successful result. A false answer drops the step silently.
     */
    interface ConfigureCallback {
        fun isReady(): Boolean
        fun onConfigured(widgetId: Int)
    }

    companion object {
        /**
         * These codes also serve as PendingRequest.type values, so a returned result can be
         * matched to the step it answers.
         */
        private const val REQUEST_CREATE_APPWIDGET = 5397
        private const val REQUEST_BIND_APPWIDGET = 5398
        private const val REQUEST_RECONFIGURE_APPWIDGET = 5401
        private const val REQUEST_REPLACE_HOME_WIDGET = 5399
        /**
         * On Android 8.0 and later this returns WidgetManagerAPI26, otherwise the base class.
         */
        fun create(app: AppComponent): WidgetManager {
            if (SdkVersionFlags.isAtLeastOreo) {
                return WidgetManagerAPI26(app)
            }
            return WidgetManager(app)
        }
    }

    /**
     * Registering on both appConfig and its settings is what lets the overridden activity
     * callbacks reach this instance.
     */
    init {
        app.appConfig.addListener(this)
        app.appConfig.settings.addListener(this)
    }


    /**
     * At most one request waits here at a time. A new request overwrites it, and each step that
     * ends or fails clears it.
     */
    private var pendingRequest: PendingRequest? = null

    // A widget's row keeps its package and class; what an update of its provider changes is its size.
    private suspend fun WidgetDao.update(widget: ResizableWidgetCell) = widget.applyResizeToHost()

    /** The home widget place: [SingletonFeed.activeItem] is the widget shown on the home screen. */
    val selection: SingletonFeed
        get() = prefs.favoritesFeed

    /**
     * With null settings it gathers the providers of every user from getUsers. Otherwise it keeps
     * only providers in settings.user whose package equals settings.packageName. Example: a
     * profile with providers from packages a and b, with packageName a, yields only a's providers.
     */
    protected open fun getInstalledProviders(settings: LauncherSettings?): List<AppWidgetProviderInfo> {
        if (settings == null) {
            val mList: MutableList<AppWidgetProviderInfo> = mutableListOf()
            app.analytics2.getUsers().forEach {
                mList += appWidgetManager.getInstalledProvidersForProfile(it)
            }
            return mList
        }
        // The framework's list is copied into an ArrayList so entries can be removed through the
        // iterator.
        val mList: MutableList<AppWidgetProviderInfo> = ArrayList(appWidgetManager.getInstalledProvidersForProfile(settings.user))
        var iterator: MutableIterator<AppWidgetProviderInfo> = mList.iterator()
        while (iterator.hasNext()) {
            val provider = iterator.next()
            if (provider.provider.packageName != settings.packageName) {
                iterator.remove()
            }
        }
        return mList

    }

    /**
     * Gathers the same list as the null-settings branch, but a TransactionTooLargeException from
     * the framework call returns an empty list. Profiles already gathered before the failure are
     * dropped as well.
     */
    fun getAllInstalledProviders(): List<AppWidgetProviderInfo> =
        try {
            val mList: MutableList<AppWidgetProviderInfo> = mutableListOf()
            userProfiles.getUsers().forEach {
                mList += appWidgetManager.getInstalledProvidersForProfile(it)
            }
            mList
        } catch (e: TransactionTooLargeException) {
            emptyList()
        }

    /**
     * The id is ignored; only the host's listening state changes.
     */
    override fun onHostStarted(id: Long) = setHostListening(true)
    override fun onHostStopped() = setHostListening(false)

    /**
     * Registers preview callbacks with the host; queueRequest takes the same object off again.
     */
    fun sendPendingRequest(callbacks: BaseModule.WidgetPreviewCallbacks) {
        widgetHost.addCallbacks(callbacks)
    }


    /**
     * Shows the replace label when the home widget place already holds a widget and the add label
     * when it is empty.
     */
    val addWidgetStringRes: Int
        get() = (if (prefs.favoritesFeed.hasCurrent())
            R.string.pref_custom_widget_replace
        else
            R.string.pref_custom_widget_add)


    /**
     * Precondition: a real id, since -1 throws IllegalArgumentException. A callback that is not
     * ready ends the call before the coroutine starts.
     */
    private fun finishWidgetCreation(appWidgetId: Int, info: AppWidgetProviderInfo, callback: WidgetManager.ConfigureCallback?, options: SingletonFeed) {
        require(appWidgetId != -1) { "id invalid" }
        if (callback != null && !callback.isReady()) {
            return
        }
        app.launch(block = AddWidgetCoroutine(this, options, info, appWidgetId, callback))
    }


    /**
     * Returns null in the package manager's safe mode, when a pending cell has no provider, or
     * when the host does not return a BaseWidget. Otherwise the view is tagged and bound to the
     * holder.
     */
    fun createWidgetView(w: ResizableWidgetCell, holder: WidgetViewHolder): BaseWidget? {
        if (app.context.packageManager.isSafeMode) return null
        // Flag 2 skips the provider lookup. Flag 1 finds the provider by the cell's component.
        // Otherwise the framework is asked about the stored id.
        val info = when {
            w.hasFlag(2) -> null
            w.hasFlag(1) -> findProvider(w.binding)
            else -> appWidgetManager.getAppWidgetInfo(w.widgetId)
        }
        // Only cells without flag 2 that still carry lower flags go through this restore handling.
        if (!w.hasFlag(2) && !w.hasNoLowerFlags()) {
            if (info == null) {
                val msg = "Removing restored widget: id=" + w.widgetId +
                        " belongs to component " + w.binding +
                        ", as the provider is null"
                return null
            }
            if (w.hasFlag(1)) {
                // Flag 16 records that a fresh id was already allocated, so a later call for the
                // same cell does not allocate and bind again.
                if (!w.hasFlag(16)) {
                    w.widgetId = widgetHost.allocateAppWidgetId()
                    w.setFlag(16, true)
                    val hasBindOptions = w.hasFlag(32)
                    // Flag 32 says the intent extras carry bind options. The intent and the flag
                    // are both consumed whether or not the bind succeeds.
                    val options = if (hasBindOptions) w.intent?.extras else null

                    val bindSuccess = appWidgetManager.bindAppWidgetIdIfAllowed(w.widgetId, w.binding.user, w.binding.componentName, options)
                    w.intent = null
                    w.setFlag(32, false)

                    // On a successful bind the lower flags are cleared. Flag 4 is then set when
                    // the provider has a configure activity and no bind options were given.
                    if (bindSuccess) {
                        w.clearLowerFlags()
                        if (info.configure != null && !hasBindOptions) {
                            w.setFlag(4, true)
                        }
                    }
                }
            } else if (w.hasFlag(4)) {
                if (info.configure == null) {
                    // Clear the flag, if reconfiguration no longer exists.
                    w.clearLowerFlags()
                }
            }
        }
        // A cell with lower flags still set gets a DeferredWidgetView; only a settled cell gets a
        // real host view.
        val v: BaseWidget = if (w.hasNoLowerFlags()) {
            // A settled cell without a provider is removed. The removal is posted to the holder's
            // view so it runs after this call returns, not inside view creation.
            if (info == null) {
                holder.itemView.post {
                    removeWidget(w)
                }
                return null
            }
            // Provider info is applied to the cell before the host builds the view for its id.
            w.applyProviderInfo(info)
            widgetHost.createView(context, w.widgetId, info) as? BaseWidget ?: return null
        } else {
            // No AppWidgetHostView allowed for this state. Inflate a place-holder instead.
            DeferredWidgetView(app)
        }

        // Both kinds of view get the same setup: the tag points back at the cell and the padding
        // is zeroed.
        v.visibility = View.VISIBLE
        v.isFocusable = true
        v.tag = w
        v.setWidgetViewHolder(holder)
        v.setPadding(0, 0, 0, 0)
        return v

    }

    fun startListening() = widgetHost.startListening()

    /**
     * Returns the first provider in the key's profile and package whose component matches, or null
     * when none matches.
     */
    fun findProvider(key: ComponentKey) = getInstalledProviders(key.settings).firstOrNull {
        key.componentName == it.provider
    }

    /**
     * Permission results are never consumed here.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean =
        false

    /**
     * Items that are not ResizableWidgetCell are ignored. The change is recorded before the write
     * and dispatched afterwards, even if the write failed.
     */
    fun updateItem(info: AppWidgetProviderInfo, itemInfo: ItemInfo) {
        app.launch {
            val changes = ItemChangeTracker(app)
            val widget = itemInfo as? ResizableWidgetCell ?: return@launch
            widget.applyProviderInfo(info)
            changes.updated(widget.item)
            withContext(Dispatchers.Main) {
                try {
                    app.database.widgetDao.update(widget.item)
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                }
            }
            changes.dispatchChanges()
        }
    }

    fun queueRequest(callbacks: BaseModule.WidgetPreviewCallbacks) = widgetHost.removeCallbacks(callbacks)

    /**
     * Only acts when the home place holds a ResizableWidgetCell whose mode differs. Memory and the
     * model are updated first, and a failed database write is only reported.
     */
    fun updateHomeWidgetAlignment(alignMode: Int) {
        val w = prefs.favoritesFeed.current as? ResizableWidgetCell ?: return
        if (w.alignMode != alignMode) {
            w.alignMode = alignMode
            app.modelManager.notifyDataChanged()
            app.launch {
                withContext(Dispatchers.Main) {
                    try {
                        app.database.widgetDao.updateAlignment(w.item.itemId, alignMode)
                    } catch (e: Exception) {
                        ErrorReporter.recordException(e)
                    }
                }
            }
        }
    }


    /**
     * There are three outcomes. When replacing is allowed and the place is taken, a replace
     * request asks the user first. Otherwise a new id is bound and finished at once when no
     * configuration is needed. In any other case the request waits for a configure or bind
     * activity.
     */
    fun requestCreateWidget(info: AppWidgetProviderInfo, options: SingletonFeed,
                            allowConfigure: Boolean = true,
                            allowReplace: Boolean = true,
                            callback: WidgetManager.ConfigureCallback? = null,
                            bundle: Bundle? = null,
                            activity: Activity? = null) {
        var req: PendingRequest
        // The older request is reported here and overwritten further down.
        if (pendingRequest != null) {
            // We've already got a pending request. Throw it out.
            ErrorReporter.recordException(RuntimeException("old pending request got thrown away"))
        }

        if (callback != null && !callback.isReady()) {
            return
        }

        if (allowReplace && options.hasCurrent()) {
            // Replace existing home widget.
            req = PendingRequest(REQUEST_REPLACE_HOME_WIDGET, providerInfo = info,
                callback = callback,
                allowConfigure = allowConfigure,
                options = options
            )
        } else {

            val provider = info.provider
            val appWidgetId = widgetHost.allocateAppWidgetId()
            val type:Int
            // bindAppWidgetIdIfAllowed returns false when binding needs the user's permission,
            // which turns the request into a bind request.
            if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, provider, bundle)) {
                // Widget provider requires a configuration activity, so launch it.
                if (allowConfigure && info.configure != null) {
                    // Launch over to configure widget, if needed
                    type = REQUEST_CREATE_APPWIDGET
                } else {
                    // This widget is ready now.
                    finishWidgetCreation(appWidgetId, info, callback, options)
                    return
                }
            } else {
                type = REQUEST_BIND_APPWIDGET
            }

            req = PendingRequest(type, appWidgetId, providerInfo = info,
                callback = callback,
                allowConfigure = allowConfigure,
                options = options
            )

        }

        // With an activity the request is handled now; otherwise it waits for appConfig to offer
        // one.
        pendingRequest = req
        if (activity != null) {
            handlePendingRequest(activity)
        } else {
            listenForActivity()
        }
    }

    /**
     * Activities arrive as weak references. A cleared reference is skipped, and the request stays
     * pending.
     */
    private fun listenForActivity() {
        app.appConfig.notifyActivities { reference ->
            reference.get()?.let {
                handlePendingRequest(it) }
        }
    }

    /**
     * Create and bind requests stay pending while their activity runs so onActivityResult can
     * match them, and they are cleared if the launch fails. Replace and reconfigure requests are
     * cleared at once.
     */
    private fun handlePendingRequest(activity: Activity) {
        val request = pendingRequest
        if (request != null) {

            var success = false
            when (request.type) {
                REQUEST_CREATE_APPWIDGET -> {
                    // A request that forbids configuration throws IllegalStateException here.
                    check(request.allowConfigure) { "widget configuration not allowed" }
                    success = startConfigureActivity(activity, request.appWidgetId, request.type)
                    if (!success)
                        pendingRequest = null
                }
                REQUEST_BIND_APPWIDGET -> {
                    // Ask the user for permission to bind the widget
                    val info = request.providerInfo
                    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, request.appWidgetId)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)

                    try {
                        activity.startActivityForResult(intent, request.type)
                        success = true
                    } catch (e: ActivityNotFoundException) {
                        ErrorReporter.reportUnknownError(context, e)
                        success = false
                    }

                    if (!success)
                        pendingRequest = null
                }

                REQUEST_REPLACE_HOME_WIDGET -> {
                    // It is cleared before the dialog because the positive button calls
                    // requestCreateWidget again with allowReplace false, which builds a fresh
                    // request.
                    pendingRequest = null
                    app.dialogManager.show(action = ReplaceFavoritesDialogAction(request, this, activity))
                }

                // This request is cleared right after launching; its result code only clears state
                // in onActivityResult.
                REQUEST_RECONFIGURE_APPWIDGET -> {
                    check(request.allowConfigure) { "widget configuration not allowed" }
                    success = startConfigureActivity(activity, request.appWidgetId, request.type)
                    pendingRequest = null
                }
                else -> throw SwitchCaseException(request.type)
            }
        }

    }

    /**
     * Called with the result of the widget configuration
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {

        // The request is captured first. Create and bind codes act on it, reconfigure only clears
        // it, and unknown codes return false as not handled.
        val pw = pendingRequest

        when (requestCode) {
            REQUEST_CREATE_APPWIDGET,REQUEST_BIND_APPWIDGET -> {

                if (pw != null) {
                    pendingRequest = null
                    // A missing data intent or extra gives -1, which counts as failure.
                    val appWidgetId = data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                            ?: -1
                    // The returned id must match the one allocated and the result must be OK.
                    // Example: a request holding id 42 with result OK and extra 42 proceeds. Extra
                    // 43, or RESULT_CANCELED, falls through to cleanup.
                    if (appWidgetId != -1 && pw.appWidgetId == appWidgetId && resultCode == Activity.RESULT_OK) when (requestCode) {
                        REQUEST_CREATE_APPWIDGET -> {
                            finishWidgetCreation(pw.appWidgetId, pw.providerInfo, pw.callback, pw.options)
                        }
                        REQUEST_BIND_APPWIDGET -> {
                            val hasConfigure = pw.providerInfo.configure != null
                            if (hasConfigure && pw.allowConfigure) {
                                // The widget has a configuration activity and it is allowed to launch the configuration
                                pendingRequest = PendingRequest(REQUEST_CREATE_APPWIDGET, pw.appWidgetId, pw.providerInfo,
                                        callback = pw.callback,
                                        allowConfigure = pw.allowConfigure,
                                        options = pw.options)

                                // This launches the configure activity, whose result comes back
                                // with REQUEST_CREATE_APPWIDGET.
                                handlePendingRequest(activity)
                            } else {
                                // Create the widget
                                finishWidgetCreation(pw.appWidgetId, pw.providerInfo, pw.callback, pw.options)
                            }
                        }

                    }


                    // Check for cancellation/failure
                    if (appWidgetId != -1 && pw.appWidgetId == appWidgetId && resultCode == Activity.RESULT_OK) {
                        // Success
                        if (pw.callback == null || pw.callback.isReady())
                            // Returning here keeps the allocated id; every other path falls
                            // through and frees it.
                            return true
                    }

                    // delete widget as we don't need to create this time
                    deleteWidgetId(pw.appWidgetId)
                    // A different returned id is freed too; deleteWidgetId ignores -1.
                    if (pw.appWidgetId != appWidgetId) {
                        deleteWidgetId(appWidgetId)
                    }
                }
            }
            REQUEST_RECONFIGURE_APPWIDGET -> {
                pendingRequest = null
            }
            else -> return false
        }


        return true
    }

    /**
     * Deletes the row and marks the session entry deleted on the main dispatcher, and empties the
     * home place if it held this cell. Changes are dispatched, and only then is the host id freed,
     * even if the writes failed.
     */
    fun removeWidget(w: ResizableWidgetCell) {
        app.launch {
            val changes = ItemChangeTracker(app)
            withContext(Dispatchers.Main) {
                changes.updated(w.item)
                try {
                    app.database.widgetDao.deleteById(w.item.itemId)
                    app.database.sessionDao.markDeleted(w.item.itemId,1)
                } catch (e: Exception) {
                    ErrorReporter.recordException(e)
                }
                // the home widget's place is empty again
                if (selection.activeItem === w) selection.replace(null)
            }
            changes.dispatchChanges()
            deleteWidgetId(w.widgetId)
        }

    }

    /**
     * -1 marks an unallocated id, so it is never passed to the host.
     */
    fun deleteWidgetId(widgetId: Int) {
        if (widgetId != -1) {
            widgetHost.deleteAppWidgetId(widgetId)
        }
    }

    /**
     * Any exception from the launch shows an app-unavailable message and returns false instead of
     * propagating.
     */
    private fun startConfigureActivity(activity: Activity, appWidgetId: Int, requestCode: Int): Boolean {
        var success = false
        try {
            // The launch passes no intent flags and no options.
            widgetHost.startAppWidgetConfigureActivityForResult(activity, appWidgetId, 0, requestCode, null)
            success = true
        } catch (e: Exception) {
            ErrorReporter.showAppNotAvailable(context)
        }
        return success
    }

    /**
     * Stops listening and clears the host's views.
     */
    fun destroy() {
        // Listening stops before the views are cleared.
        widgetHost.stopListening()
        widgetHost.clearViews()
    }

    /** The upgrade from version 120 and older: frees the widget ids the old host had bound. */
    fun clearLegacyState() = widgetHost.deleteHost()

    private fun setHostListening(listening: Boolean) = widgetHost.setListening(listening)

	/**
	 * The target feed is the current feed when there is no entry, otherwise bindFeed's result read
	 * on the IO dispatcher. The request is forwarded with no callback and no activity, so it waits
	 * for appConfig to offer one.
	 */
	private suspend fun requestCreateWidget(entry: AppEntry?, info: AppWidgetProviderInfo) {
		val feed = when (entry) {
			null -> prefs.currentFeed
			else -> {
				// Falls back to the current feed when none is bound for the entry
				withContext(Dispatchers.IO) {
					prefs.bindFeed(feed = entry.info, false)
				} ?: prefs.currentFeed
			}
		}
		requestCreateWidget(
			info = info,
			options = feed,
		)
	}

	// Asks whether a favorite should be replaced before the widget is created
	private class ReplaceFavoritesDialogAction(
		private val entry: PendingRequest,
		private val manager: WidgetManager,
		private val activity: Activity?,
	) : (ActionDialog.Builder) -> Unit {
		/**
		 * The positive button repeats the request with allowReplace false, so the second pass
		 * binds a new id instead of asking again. The negative button carries no action, so the
		 * request ends there.
		 */
		override fun invoke(builder: ActionDialog.Builder) {
			builder.run {
				setTitle(R.string.dialog_widgets_favorites_replace_title)
				setMessage(R.string.dialog_widgets_favorites_replace_text)
				addPositiveButton(R.string.dialog_widgets_favorites_replace_positive) { _, _ ->
					manager.requestCreateWidget(
						info = entry.providerInfo,
						options = entry.options,
						allowConfigure = entry.allowConfigure,
						allowReplace = false,
						callback = entry.callback,
						activity = activity,
					)
				}
				addNegativeButton(R.string.dialog_widgets_favorites_replace_negative)
			}
		}
	}

	// Adds the widget of [info] for the item whose widget list is shown (null: the current feed).
	fun bindWidget(info: AppWidgetProviderInfo, item: ItemInfo?) {
		// This runs on app's scope because choosing the feed may suspend. Items that are not
		// AppEntry fall back to the current feed.
		app.launch {
			requestCreateWidget(item as? AppEntry, info)
		}
	}

	// 1 lets the home widget fill the screen's width, 0 keeps it inside the list's margins.
	fun setFillScreenMode(mode: Int) = updateHomeWidgetAlignment(mode)

}
