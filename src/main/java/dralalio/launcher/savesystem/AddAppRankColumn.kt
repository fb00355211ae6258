package dralalio.launcher.savesystem

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds the rank column to AppEntity, starting at 0 for every row.
 */
internal object AddAppRankColumn : (SupportSQLiteDatabase) -> Unit {
    /**
     * SQLite requires a default when adding a NOT NULL column, so existing rows all get rank 0.
     */
    override fun invoke(db: SupportSQLiteDatabase) {
        db.execSQL(
            "ALTER TABLE AppEntity " +
                    "ADD COLUMN rank INTEGER NOT NULL DEFAULT 0"
        )
    }
}
