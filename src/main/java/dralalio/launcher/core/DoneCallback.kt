package dralalio.launcher.core

/** Told when the component it is registered with is done, so it can let go of what it holds. */
interface DoneCallback {
    /**
     * This is called when the registering component is done. References held for it can be dropped
     * here.
     */
    fun onDone()
}
