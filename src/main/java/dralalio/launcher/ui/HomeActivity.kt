/*
 * Hosts the launcher's home list and keeps its layout in step with the window. onCreate sets the
 * theme, inflates the layout and wires the grid controller, scrollbar model, search overlay and
 * FAB gestures. It then registers the activity for window insets, layout changes and the first
 * global layout. The first global layout marks the layout ready and runs updateLayout, which sizes
 * guidelines, scrims, padding and clip bounds; later inset or vertical-bound changes rerun it only
 * after that point. LiveData and flows from appComponent feed items, colors and status-bar actions
 * into the grid and scrollbar, and a preference, the feature-flag state and homeMode together
 * decide whether the status bar auto-hides.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import dralalio.launcher.R
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewUtil

import com.google.android.material.floatingactionbutton.FloatingActionButton

import common.AppItem
import app.launcher.AttributeUtils
import app.launcher.ErrorReporter
import app.launcher.EventBus
import app.launcher.FavoritesLayout
import app.launcher.FeatureFlags
import common.GestureHelper
import dralalio.launcher.ui.HomeController
import app.launcher.HomeGridController
import common.LocaleIntents
import app.launcher.MathUtils
import app.launcher.RecreateAction
import app.launcher.ReplyDialogViewHolder
import app.launcher.StatusBarAction
import common.WindowTokenUtils

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class HomeActivity : ImmersiveLauncherActivity(),
    ViewTreeObserver.OnGlobalLayoutListener,
    View.OnApplyWindowInsetsListener,
    PurchaseStateStore.PurchaseStateListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    View.OnLayoutChangeListener {

    private val eventBus = EventBus()
    private lateinit var layoutCalculator: FavoritesLayout
    private lateinit var homeController: HomeController
    private lateinit var scrollView: ScrollbarView
    private lateinit var scrollbarHandle: ScrollbarHandle
    /**
     * Stays false until the first global layout; onLayoutChange and onApplyWindowInsets skip
     * updateLayout until then, so guidelines and scrims are never sized before the root has been
     * measured.
     */
    private var layoutReady = false
    private lateinit var overlayController: HomeSearchController
    private lateinit var bottomScrim: View
    private lateinit var spacerView: View
    lateinit var scrollbarModel: ScrollbarController
    lateinit var rootView: ViewGroup
    lateinit var gridController: HomeGridController

    /** What the home list's holders ask of this activity. */
    val viewModel = HomeViewModel(this)
    private lateinit var fab: FloatingActionButton
    private lateinit var topGuideline: Guideline
    private lateinit var bottomGuideline: Guideline
    private lateinit var replyDialog: ReplyDialogViewHolder
    /**
     * Kept current by onWindowFocusChanged and read only by onNewIntent, where it decides whether
     * a HOME intent counts as a press while the home list is already showing.
     */
    private var hasWindowFocus = false
    /**
     * When true it does two things: extraSystemUiFlags adds HIDE_NAVIGATION, and refreshStatusBar
     * turns auto-hide on whatever the preference says.
     */
    private var homeMode = false

    /**
     * Both this getter and getMessageController return the one holder created in onCreate; calling
     * either before onCreate throws, because the field is lateinit.
     */
    fun getReplyDialog(): ReplyDialogViewHolder = replyDialog

    fun getMessageController(): ReplyDialogViewHolder = replyDialog

    fun getEventBus(): EventBus = eventBus

    override val container: ViewGroup get() = rootView

    /** The container of the dialogs and overlays (the root view). */
    @JvmName("containerView")
    fun getContainer(): ViewGroup = container

    fun findRootView(): ViewGroup = rootView

    /** The empty search field lost the focus: the keyboard goes and the search page is left. */
    fun clearSearchFocus() {
        inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        appComponent.modelManager.canBeRemoved()
    }

    /** Closes the popup shown over the list (an item's shortcuts and notifications). */
    fun dismissPopups() {
        appComponent.toolbarController.dismissDialog()
    }

    override val sheetTab: SheetTab get() = SheetTab.HOME

    /**
     * The field is assigned first because refreshStatusBar reads homeMode; with the order
     * reversed, the status bar would follow the previous mode.
     */
    fun setHomeMode(enabled: Boolean) {
        homeMode = enabled
        setNavigationHidden(enabled)
        refreshStatusBar()
    }

    /**
     * The base class gets the first chance to consume back; otherwise homeController handles it
     * and true is still returned, so back never falls through to the default finishing behaviour
     * from here.
     */
    override fun onBackRequested(): Boolean {
        if (super.onBackRequested()) {
            return true
        }
        homeController.onBackPressed()
        return true
    }

    /**
     * LAYOUT_HIDE_NAVIGATION is always set so content lays out behind the navigation bar; only
     * home mode adds HIDE_NAVIGATION to actually hide it.
     */
    override val extraSystemUiFlags: Int get() {
        return if (homeMode) {
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }

    /**
     * Order matters: the theme is set before setContentView so inflated views use it, and
     * scrollbarModel is read only after bindViews, because gridController is created inside
     * bindViews.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        ViewUtil.updateLayoutDirection(resources)
        // Rotation is allowed if either the resource or the feature flag says so; otherwise the
        // orientation ignores the sensor.
        applyOrientation(resources.getBoolean(R.bool.allow_rotation) || FeatureFlags.isRotationEnabled)
        setTheme(appComponent.purchaseState.themeResId())
        setContentView(R.layout.home_activity)
        homeController = HomeController(this, appComponent)
        layoutCalculator = appComponent.favoritesLayout
        bindViews()
        scrollbarModel = gridController.scrollbar
        replyDialog = ReplyDialogViewHolder(appComponent, this)

        // Paired with removeListener in onDestroy so the layout calculator stops notifying the
        // scrollbar model once the activity is gone.
        layoutCalculator.addListener(scrollbarModel, false)
        rootView.setOnApplyWindowInsetsListener(this)
        rootView.addOnLayoutChangeListener(this)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        observeModels()
        appComponent.preferences.registerOnSharedPreferenceChangeListener(this)
        appComponent.featureFlags.addListener(this, false)
        appComponent.modelManager.start(appComponent)
        refreshStatusBar()
        homeController.onCreate()
        Configuration(resources.configuration)
        // Each emitted action is first given this activity through onStateChanged, and only then
        // does the activity finish.
        appComponent.homeScreenPresenter.finishRequests().observe(this, Observer { newAction ->
            newAction.onStateChanged(this)
            finish()
        })
        // The Locale plugin edit action is passed to the Tasker integration only when
        // LocaleIntents.isPluginIntent reports false for the intent.
        if (intent.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING" && !LocaleIntents.isPluginIntent(intent)) {
            appComponent.taskerIntegration.handleEditIntent(this)
        }
    }

    /**
     * Undoes the preference, feature-flag and layout-calculator registrations made in onCreate,
     * and releases the grid controller.
     */
    override fun onDestroy() {
        super.onDestroy()
        gridController.release()
        appComponent.preferences.unregisterOnSharedPreferenceChangeListener(this)
        appComponent.featureFlags.removeListener(this)
        layoutCalculator.removeListener(scrollbarModel)
        homeController.onDestroy()
    }

    /**
     * The listener removes itself first so this runs once. layoutReady is set even when the
     * activity is destroyed, but layout and the window-token hand-off to the purchase state happen
     * only while it is alive.
     */
    override fun onGlobalLayout() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        layoutReady = true
        if (isDestroyed) {
            return
        }
        updateLayout()
        WindowTokenUtils.getWindowToken(this)?.let {
            appComponent.purchaseState.setWindowToken(it)
        }
    }

    /**
     * Only vertical changes matter: a change in width alone, with top and bottom unchanged, leaves
     * updateLayout uncalled.
     */
    override fun onLayoutChange(
        view: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        if (!layoutReady) {
            return
        }
        if (top != oldTop || bottom != oldBottom) {
            updateLayout()
        }
    }

    /**
     * applyInsets is evaluated before layoutReady, so the calculator records insets even before
     * the first layout, while the relayout waits for it. The insets are returned as given, not
     * consumed.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsets): WindowInsets {
        if (!isDestroyed && layoutCalculator.applyInsets(windowInsets) && layoutReady) {
            updateLayout()
        }
        return windowInsets
    }

    /**
     * Repeats the token hand-off made in onGlobalLayout; when getWindowToken returns null, nothing
     * is set.
     */
    override fun onAttachedToWindow() {
        WindowTokenUtils.getWindowToken(this)?.let {
            appComponent.purchaseState.setWindowToken(it)
        }
    }

    /**
     * Only the hide-status-bar key triggers a refresh; a null key is ignored.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        if ("dralalio.launcher.key.HIDE_STATUS_BAR" == key) {
            refreshStatusBar()
        }
    }

    /**
     * Example: with the preference on but the state not unlocked and homeMode off, fullscreen is
     * false; with homeMode on, it is true regardless of the other two.
     */
    private fun refreshStatusBar() {
        val hideStatusBar = appComponent.preferences.getBoolean(
            "dralalio.launcher.key.HIDE_STATUS_BAR",
            false
        )
        val fullscreen = (hideStatusBar && appComponent.featureFlags.currentState()
                .isUnlocked()) || homeMode
        isAutoHideEnabled = fullscreen
    }

    /**
     * Intents other than ACTION_MAIN are ignored entirely. On Android 11 and later a close-app
     * request is checked first, and then the categories choose between the HOME and LAUNCHER
     * handling.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_MAIN != intent.action) {
            return
        }
        if (SdkVersionFlags.isAtLeastAndroid11) {
            handleCloseAppIntent(intent)
        }
        // A MAIN intent with no categories reaches neither controller call.
        intent.categories?.let { categories ->
            if (categories.contains(Intent.CATEGORY_HOME)) {
                // Only counts as a home press while focused and not merely brought to front
                homeController.onHomeIntent(
                    this,
                    hasWindowFocus && (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                )
            } else if (categories.contains(Intent.CATEGORY_LAUNCHER)) {
                // Reached only when HOME is absent; an intent with both categories is handled as
                // HOME.
                homeController.onLauncherIntent()
            }
        }
    }

    /**
     * If the intent carries no close request, nothing changes; otherwise existing close-app views
     * are cleared first, so only the new one is on screen.
     */
    private fun handleCloseAppIntent(intent: Intent) {
        val request = AppCloseRequest.fromIntent(intent) ?: return
        clearCloseAppAnimations()
        CloseAppAnimationView.showFor(this, request)
    }

    override fun onStart() {
        super.onStart()
        scrollView.start()
        homeController.onStart()
    }

    /**
     * Once the enter animation finishes, any close-app animation views left on the container are
     * dismissed, on Android 11 and later only.
     */
    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        if (SdkVersionFlags.isAtLeastAndroid11) {
            clearCloseAppAnimations()
        }
    }

    /**
     * The overlay store listener is cleared while paused; onResume asks the store to refresh.
     */
    override fun onPause() {
        appComponent.overlayStore.setListener(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        appComponent.overlayStore.refresh()
    }

    override fun onStop() {
        super.onStop()
        homeController.onStop()
    }

    /**
     * The recycler view is looked up inside the scroll view, not the root. The grid controller is
     * built last because it needs the search controller and both scroll views.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
        scrollView = rootView.findViewById(R.id.scroll_view)
        scrollbarHandle = rootView.findViewById(R.id.scrollbar_handle)
        val recyclerView = scrollView.findViewById<RecyclerView>(R.id.recycler_view)
        fab = rootView.findViewById(R.id.large_fab)
        topGuideline = rootView.findViewById(R.id.guideline_top)
        bottomGuideline = rootView.findViewById(R.id.guideline_bottom)

        val gestureHelper = GestureHelper(this, object : GestureDetector.OnGestureListener {
            override fun onFling(
                motionEvent: MotionEvent,
                motionEvent1: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Counts only upward flings that are more vertical than horizontal; upward means
                // negative velocityY. Example: velocityX 200 and velocityY -900 passes, since 900
                // > 200, while velocityY -100 does not. The presenter's answer is returned as the
                // result.
                return -velocityY > Math.abs(velocityX)
                        && !isDestroyed
                        && appComponent.homeScreenPresenter.onFabFling(fab)
            }

            override fun onDown(motionEvent: MotionEvent): Boolean = false
            override fun onShowPress(motionEvent: MotionEvent) {}
            override fun onScroll(
                motionEvent: MotionEvent,
                motionEvent1: MotionEvent,
                dx: Float,
                dy: Float
            ): Boolean = false

            // Returns true even when destroyed, so the tap is consumed without reaching the
            // presenter.
            override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
                if (!isDestroyed) {
                    appComponent.homeScreenPresenter.onFabTap(fab)
                }
                return true
            }

            override fun onLongPress(motionEvent: MotionEvent) {
                appComponent.homeScreenPresenter.onFabLongPress(fab)
            }
        })
        gestureHelper.setFlingEnabled(true)
        // All FAB touch handling goes through the gesture helper, and its return value decides
        // whether the touch is consumed.
        fab.setOnTouchListener { _, event -> gestureHelper.onTouchEvent(event) }

        bottomScrim = rootView.findViewById(R.id.scrim_view_bottom)
        spacerView = rootView.findViewById(R.id.scrim_view_top)
        initOverlayViews(spacerView, bottomScrim)

        overlayController = HomeSearchController(this, appComponent, recyclerView)
        gridController = HomeGridController(appComponent, recyclerView, scrollView, scrollbarHandle, overlayController)
    }

    /**
     * Example: with topInset 72, bottomInset 48 and density 3, fabBreathing is 24, the bottom
     * scrim is 72 and the top scrim is 180 before MathUtils.clamp against the calculator's limits,
     * and the scroll view's top bar height is 108.
     */
    private fun updateLayout() {
        val topInset = layoutCalculator.topInset()
        val bottomInset = layoutCalculator.bottomInset()
        val topParams = topGuideline.layoutParams as ConstraintLayout.LayoutParams
        // Layout params are written back only on change, so an unchanged guideline does not
        // trigger an extra layout request.
        if (topParams.guideBegin != topInset) {
            topParams.guideBegin = layoutCalculator.topInset()
            topGuideline.layoutParams = topParams
        }
        val bottomParams = bottomGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (bottomParams.guideEnd != bottomInset) {
            bottomParams.guideEnd = layoutCalculator.bottomInset()
            bottomGuideline.layoutParams = bottomParams
        }

        val fabBreathing = (layoutCalculator.density() * 8f).toInt()
        val bottomScrimHeight = MathUtils.clamp(
            bottomInset + fabBreathing,
            layoutCalculator.maxBottomScrimHeight()
        )
        val topScrimHeight = MathUtils.clamp(
            (topInset * 2.5).toInt(),
            layoutCalculator.maxTopScrimHeight()
        )
        gridController.setVerticalPadding(topInset, bottomScrimHeight)

        val spacerParams = spacerView.layoutParams
        spacerParams.height = topScrimHeight
        spacerView.layoutParams = spacerParams

        // The bottom scrim is shown and sized only when the bottom inset exceeds
        // max_gesture_nav_bar_size; otherwise it is gone and the scroll view's bottom bar height
        // is 0.
        val needsBottomSpacer = bottomInset > AttributeUtils.getDimension(
            this,
            R.dimen.max_gesture_nav_bar_size
        )
        bottomScrim.visibility = if (needsBottomSpacer) View.VISIBLE else View.GONE
        if (needsBottomSpacer) {
            val bottomSpacerParams = bottomScrim.layoutParams
            bottomSpacerParams.height = bottomScrimHeight
            bottomScrim.layoutParams = bottomSpacerParams
        }
        scrollView.setBarHeights(
            (topInset * 1.5f).toInt(),
            if (!needsBottomSpacer) 0 else bottomScrimHeight
        )
        // The calculator receives the root's current height before the overlay's search container
        // is resized and the clip is recomputed.
        layoutCalculator.setRootHeight(rootView.height)
        overlayController.updateSearchContainerHeight()
        updateClipBounds()
        rootView.requestLayout()
        rootView.invalidate()
    }

    /**
     * While search is shown, the scroll view is clipped from the vertical middle of the search
     * container down; for example, a container at y 100 with height 60 gives a clip top of 130. A
     * null rect removes clipping.
     */
    fun updateClipBounds() {
        val rect = if (overlayController.shouldShowSearch()) {
            val editText = overlayController.searchContainer
            Rect(
                0,
                (editText.y + (editText.height / 2.0f)).toInt(),
                scrollView.width,
                scrollView.height
            )
        } else {
            null
        }
        scrollView.setClipBounds(rect)
    }

    private fun applyOrientation(allowRotation: Boolean) {
        requestedOrientation =
            if (allowRotation) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    }

    /**
     * Any purchase state change re-evaluates whether the status bar auto-hides.
     */
    override fun onPurchaseStateChanged(state: PurchaseFlags) {
        refreshStatusBar()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hasWindowFocus = hasFocus
    }

    /**
     * The LiveData observers are bound to this activity's lifecycle, and null emissions are
     * skipped. Theme config pushes the same colors to the scrollbar, the search overlay and the
     * FAB.
     */
    private fun observeModels() {
        val statusBarState = appComponent.scrollBar
        statusBarState.items().observe(this, Observer { items ->
            items?.let {
                scrollbarModel.setItems(it)
            }
        })
        statusBarState.dragging().observe(this, Observer { isDragging ->
            isDragging?.let {
                scrollbarModel.setDragging(it)
            }
        })
        val fabController = appComponent.homeFabController
        fabController.bindLifecycle(this, fab)
        appComponent.purchaseState.themeConfig().observe(this, Observer { state ->
            state?.let {
                scrollbarModel.applyColors(it.foregroundColor(), it.backgroundColor())
                overlayController.applyColors(it)
                appComponent.homeFabController.applyConfig(fab, it)
            }
        })
        // Collectors launched in lifecycleScope run until the activity is destroyed, including
        // while it is stopped.
        lifecycleScope.launch {
            appComponent.launcherComponent.animationsEnabled.collect { animationsEnabled ->
                gridController.setAnimationEnabled(animationsEnabled)
            }
        }
        lifecycleScope.launch {
            appComponent.launcherComponent.statusBarActions.collect { action ->
                when (action) {
                    StatusBarAction.SCROLL_TO_TOP -> gridController.scrollToTop()
                    StatusBarAction.DISALLOW_INTERCEPT_ON -> gridController.setDisallowIntercept(true)
                    StatusBarAction.DISALLOW_INTERCEPT_OFF -> gridController.setDisallowIntercept(false)
                    // SETTINGS_OPENED is written only the first time; the analytics event is
                    // logged on every open, and a failure to start settings is reported instead of
                    // thrown.
                    StatusBarAction.OPEN_SETTINGS, StatusBarAction.LAUNCH_SETTINGS -> {
                        if (!appComponent.preferences.getBoolean(
                                "dralalio.launcher.key.SETTINGS_OPENED",
                                false
                            )
                        ) {
                            val editor = appComponent.preferences.edit()
                            editor.putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true)
                            editor.apply()
                        }
                        appComponent.analytics.logEvent("hsi_open_settings")
                        try {
                            startActivity(Intent(this@HomeActivity, SettingsActivity::class.java))
                            overridePendingTransition(
                                R.anim.slide_in_bottom,
                                R.anim.slide_out_top
                            )
                        } catch (e: Exception) {
                            ErrorReporter.recordException(e)
                        }
                    }
                    StatusBarAction.SCROLL_TO_START -> scrollbarModel.scrollToStart()
                    StatusBarAction.END_DRAG -> scrollbarModel.endDrag(false)
                    StatusBarAction.INVALIDATE_RECYCLER -> scrollbarModel.invalidateRecycler()
                    StatusBarAction.CLEAR_PENDING -> appComponent.scrollBar.clearPending(scrollbarModel)
                    StatusBarAction.SYSTEM_UI_OFF -> applySystemUiFlagsIfEnabled(false, false)
                    StatusBarAction.SYSTEM_UI_ON -> applySystemUiFlagsIfEnabled(true, false)
                    else -> {}
                }
            }
        }
        // launchWhenStarted suspends collection below STARTED, so restart and recreate run only
        // while the activity is at least started.
        lifecycleScope.launchWhenStarted {
            appComponent.launcherComponent.recreateActions.collect { action ->
                when (action) {
                    RecreateAction.RESTART -> restart()
                    RecreateAction.RECREATE_HOME_ACTIVITY -> recreate()
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns null while the lock screen is locked, so callers find no item view then.
     */
    fun findViewForItem(item: AppItem): View? {
        return if (appComponent.lockScreen
                .isLocked()
        ) {
            null
        } else gridController.findItemView(item)
    }

    /**
     * Iterating from the last child down keeps the indices still to be visited unchanged if
     * dismiss removes a child from the container.
     */
    fun clearCloseAppAnimations() {
        val container = getContainer()
        for (index in container.childCount - 1 downTo 0) {
            val child = container.getChildAt(index)
            if (child is CloseAppAnimationView) {
                child.dismiss(false)
            }
        }
    }
}
