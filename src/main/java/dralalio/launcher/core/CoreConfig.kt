package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.RemoteConfig

/** What the component graph is built from; [BootManager] gathers it off the main thread. */
object CoreConfig {

    /**
     * Only the fields are kept here. The database and the boot rows come from [extra] as it was
     * built on the loading thread.
     */
    class ComponentArgs(
        val context: Context,
        val prefs: SharedPreferences,
        val remoteConfig: RemoteConfig,
        val extra: PreQueriedDb
    ) {
        /**
         * This forwards to [extra], so the graph and the boot rows share one opened database.
         */
        val database: Database
            get() = extra.database

        /** The rows read at boot: the purchase store, the workspace and the share handler start from them. */
        val source: LauncherData
            get() = extra.data
    }
}
