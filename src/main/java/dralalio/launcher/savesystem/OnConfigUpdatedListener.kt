package dralalio.launcher.savesystem

/** Told by [RemoteConfig] when a fetch activated new remote values. */
interface OnConfigUpdatedListener {
    /**
     * Called after activation, so the new values can already be read here.
     */
    fun onConfigUpdated()
}
