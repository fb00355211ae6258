package app.launcher

/** Hears when the home model shows another screen. */
interface StateListener {
    /**
     * Receives the screen the model now shows.
     */
    fun onScreenChanged(pageType: PageType)
}
