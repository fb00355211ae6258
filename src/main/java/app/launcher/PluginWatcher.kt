package app.launcher

/** Watches whether the automation apps the launcher's plugin works with are installed. */
class PluginWatcher {

    /** One watched app; the app manager marks it installed or not as packages come and go. */
    open class AppEntry(val packageName: String) {
        var installed: Boolean = false
            private set

        open fun markInstalled() {
            installed = true
        }

        open fun markNotInstalled() {
            installed = false
        }
    }
}
