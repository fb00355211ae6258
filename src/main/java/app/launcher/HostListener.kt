package app.launcher

import dralalio.launcher.core.AppComponent

/** Hears the home model's screen changes while the first start runs: each screen shown is logged. */
class HostListener(private val host: AppComponent) : StateListener {

    override fun onScreenChanged(pageType: PageType) {
        // PageType.HOME, for example, logs "first_start_screen_home".
        host.analytics.logEvent("first_start_screen_" + pageType.name.lowercase())
    }
}
