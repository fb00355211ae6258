package dralalio.launcher.savesystem

import app.launcher.SqlDatabase

/**
 * Adds the rank column to AppEntity, starting at 0 for every row.
 */
internal object AddAppRankColumn : (SqlDatabase) -> Unit {
    override fun invoke(db: SqlDatabase) {
        db.execSql(
            "ALTER TABLE AppEntity " +
                    "ADD COLUMN rank INTEGER NOT NULL DEFAULT 0"
        )
    }
}
