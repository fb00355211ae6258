package dralalio.launcher.ui

import dralalio.launcher.core.AppComponent

/**
 * The home activity's lifecycle, as far as the home model is concerned: back and the home button return to the
 * home page; start and stop resume and pause the model.
 */
class HomeController(private val activity: HomeActivity, private val component: AppComponent) {

    /**
     * True only between onStart and onStop.
     */
    private var started = false

    fun onCreate() {
        // The model is started once per activity creation, with the whole component.
        component.modelManager.start(component)
    }

    fun onStart() {
        started = true
        component.modelManager.onResume()
    }

    fun onStop() {
        started = false
        component.modelManager.onPause()
    }

    fun onDestroy() {
        started = false
    }

    fun onBackPressed() {
        component.modelManager.forceNavigator()
    }

    /** The home button: [wasFocused] when the launcher was already shown, so it goes back to the home page. */
    fun onHomeIntent(activity: HomeActivity, wasFocused: Boolean) {
        // Only a home press while the launcher was already shown and started goes back to the home
        // page. Otherwise the press just brings the launcher up.
        if (wasFocused && started) component.modelManager.forceNavigator()
    }

    fun onLauncherIntent() {
        component.modelManager.forceNavigator()
    }
}
