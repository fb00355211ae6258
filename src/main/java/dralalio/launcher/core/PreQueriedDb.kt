package dralalio.launcher.core

import dralalio.launcher.savesystem.Database

/** The opened database and the rows the graph needs at once, read on the loading thread. */
class PreQueriedDb(val database: Database) {
    /**
     * The rows are read in the constructor, so building this blocks on the database.
     */
    val data: LauncherData = LauncherData(database)
}

/** A snapshot of the stored apps, shortcuts, widgets, feeds and purchases. */
typealias DataSnapshot = LauncherData
