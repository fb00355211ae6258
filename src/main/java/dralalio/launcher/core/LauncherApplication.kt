/*
 * Application class that sets up debug tooling and lazily builds one shared AppComponent. onCreate
 * reads the debuggable flag and installs a leak watcher and StrictMode only when that flag is set.
 * It then calls init, which creates a BootManager once under the companion's lock. getComponent
 * turns that BootManager into the component through finishOnMainThread on first use, caches the
 * component and drops the BootManager. onTerminate releases the component.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import android.os.StrictMode.VmPolicy
import app.launcher.LeakDetector
import app.launcher.applyStrictPolicy

class LauncherApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initDebugMode()
        // Runs after initDebugMode, so StrictMode and the leak watcher are active before the
        // BootManager is built.
        init(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        appComponent?.onDone()
        appComponent = null
        initialized = false
    }

    private fun initDebugMode() {
        // 2 is ApplicationInfo.FLAG_DEBUGGABLE
        val debugMode = applicationInfo.flags and 2 != 0
        debuggable = debugMode
        if (!debugMode) return

        LeakDetector.install(LeakDetector.DebugWatcher())
        enableStrictMode()
    }

    private fun enableStrictMode() {
        // Flags every thread-policy violation except disk reads and writes, and both logs each one
        // and shows a dialog.
        StrictMode.setThreadPolicy(
            ThreadPolicy.Builder()
                .detectAll()
                .permitDiskReads()
                .permitDiskWrites()
                .penaltyLog()
                .penaltyDialog()
                .build()
        )

        val vmPolicy = VmPolicy.Builder()
        vmPolicy.applyStrictPolicy()
        StrictMode.setVmPolicy(vmPolicy.penaltyLog().build())
    }

    companion object {
        /**
         * Volatile so that the unlocked first read in getComponent sees a component published by
         * another thread.
         */
        @Volatile
        private var appComponent: AppComponent? = null
        private var debuggable = false
        private var initialized = false
        private var appHolder: BootManager? = null

        fun isDebuggable() = debuggable

        fun init(context: Context) {
            synchronized(this) {
                if (initialized) return

                require(appHolder == null)

                appHolder = BootManager(context)
                initialized = true
            }
        }

        fun getComponent(context: Context): AppComponent {
            val component = appComponent ?: synchronized(this) {
                // Checked again inside the lock, because another thread may have built the
                // component while this one waited.
                appComponent ?: run {
                    init(context)
                    val bootManager = appHolder!!
                    val newComponent = bootManager.finishOnMainThread()
                    appComponent = newComponent
                    appHolder = null
                    newComponent
                }
            }

            return component
        }

        /** The component graph; the names some callers use for [getComponent]. */
        fun get(context: Context): AppComponent = getComponent(context)

        fun componentOf(context: Context): AppComponent = getComponent(context)
    }
}
