package app.launcher

/**
 * A listener registered with the launcher for its lifecycle and clock events. Every event is optional:
 * an implementer overrides only those it reacts to.
 */
interface ScrollbarCallback {
    /** The launcher stopped (left the foreground). */
    fun onStop() {}

    /** The launcher started (came to the foreground) at [time]: the widget host listens from now on. */
    fun onHostStarted(time: Long) {}

    /** The launcher stopped: the widget host stops listening. */
    fun onHostStopped() {}

    /** A running scroll or action was cancelled. */
    fun onCancel() {}

    /** The launcher's views were detached. */
    fun onDetach() {}

    /** The periodic tick while the launcher is shown. */
    fun onTick(tick: Long) {}

    /** The minute clock ticked. */
    fun onTimeTick(time: Long) {}

    /** The periodic interval check ran at [currentTime]. */
    fun onInterval(currentTime: Long) {}

    /** A newer version of the app is available. */
    fun onUpdateAvailable() {}

    /** A timeout (ms) was set for the running action (BoundsApplier hands it on). */
    fun setTimeout(timeout: Long) {}

    /** The id of the shown item changed. */
    fun idChanged(id: Long) {}
}
