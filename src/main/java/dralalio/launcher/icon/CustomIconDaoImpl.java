/*
 * Reads and writes CustomIcon rows through Room, keyed by item id, item type and launcher icon
 * pack package name. The constructor builds an insert adapter and two reusable write statements,
 * which addEntry, deleteEntries and notifyStatus borrow and hand back. The queries acquire a
 * pooled statement on each call and release it, with the cursor, in a finally block. Every query,
 * delete and update here requires the low bit (value 1) of flags. notifyStatus also sets bit value
 * 2, which drops the row from getEntries while createEntry and deleteEntries still match it. Each
 * write runs in its own transaction.
 */
package dralalio.launcher.icon;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.launcher.EntryKey;

import java.util.ArrayList;
import java.util.List;

public final class CustomIconDaoImpl extends AbstractLogger {
    private final RoomDatabase database;
    /**
     * Writes every CustomIcon column in one INSERT OR REPLACE, so a row that collides on a
     * uniqueness constraint is replaced instead of rejected.
     */
    private final EntityInsertionAdapter<CustomIcon> insertionAdapter;
    /**
     * Compiled once and shared: acquire gives it out for one call and release hands it back, which
     * must happen even when execution throws.
     */
    private final SharedSQLiteStatement deleteStatement;
    private final SharedSQLiteStatement updateStatement;

    public CustomIconDaoImpl(final RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<CustomIcon>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `CustomIcon` (`icon`,`icon_color`,`flags`,`icon_icon_pack_package_name`,`icon_resource_name`,`launcher_icon_pack_package_name`,`suggestion_index`,`version`,`item_id`,`item_type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CustomIcon value) {
                // Positions 1 to 10 follow the column order in createQuery, and each nullable
                // field binds SQL NULL in place of a value.
                if (value.getIcon() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindBlob(1, value.getIcon());
                }
                statement.bindLong(2, value.getIconColor());
                statement.bindLong(3, value.getFlags());
                if (value.getIconPackPackageName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getIconPackPackageName());
                }
                if (value.getIconResourceName() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getIconResourceName());
                }
                if (value.getLauncherPackageName() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getLauncherPackageName());
                }
                statement.bindLong(7, value.getSuggestionIndex());
                statement.bindLong(8, value.getVersion());
                // A missing item key stores NULL in both item_id and item_type, and NULL never
                // satisfies the item_id = (?) filters below, so such a row is never matched by
                // these methods.
                EntryKey _tmpItemKey = value.getItemKey();
                if (_tmpItemKey != null) {
                    statement.bindLong(9, _tmpItemKey.getId());
                    statement.bindLong(10, _tmpItemKey.getType());
                } else {
                    statement.bindNull(9);
                    statement.bindNull(10);
                }
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes only rows whose flags has bit value 1 set, so a row with flags 2 is left
                // in place.
                return "DELETE FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
            }
        };
        this.updateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // ORing with 3 sets bit values 1 and 2 and keeps the other bits: flags 1 becomes
                // 3, and flags 5 becomes 7. Only item_type 0 rows that already have bit 1 are
                // touched.
                return "UPDATE CustomIcon SET flags = flags | 3 WHERE item_id = (?) AND item_type = 0 AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
            }
        };
    }

    @Override
    public List<CustomIcon.IconKey> getEntries() {
        // (flags & 1) == 1 keeps rows with the low bit, and (flags & 3) != 3 drops those that also
        // have bit value 2. For example, flags 1 or 5 is listed, while flags 3 or 7 is not.
        final String _sql = "SELECT item_id, icon_icon_pack_package_name, icon_resource_name, launcher_icon_pack_package_name FROM CustomIcon WHERE item_type = 0 AND flags & 1 == 1 AND flags & 3 != 3";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfIconIconPackPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_icon_pack_package_name");
            final int _cursorIndexOfIconResourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_resource_name");
            final int _cursorIndexOfLauncherIconPackPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "launcher_icon_pack_package_name");
            // Presized to the row count, so a query with no matching rows yields an empty list,
            // never null.
            final List<CustomIcon.IconKey> _result = new ArrayList<CustomIcon.IconKey>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CustomIcon.IconKey _item;
                final int _tmpItemId;
                _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
                final String _tmpIconPackPackageName;
                _tmpIconPackPackageName = _cursor.getString(_cursorIndexOfIconIconPackPackageName);
                final String _tmpIconResourceName;
                _tmpIconResourceName = _cursor.getString(_cursorIndexOfIconResourceName);
                final String _tmpLauncherPackageName;
                _tmpLauncherPackageName = _cursor.getString(_cursorIndexOfLauncherIconPackPackageName);
                // The key carries no item type or flags, since every row this query returns has
                // item_type 0.
                _item = new CustomIcon.IconKey(_tmpItemId,_tmpIconPackPackageName,_tmpIconResourceName,_tmpLauncherPackageName);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public CustomIcon.IconData createEntry(final int itemId, final int itemType,
            final String launcherPackageName) {
        // Uses the same filter as the delete statement, so it finds exactly the rows deleteEntries
        // would remove.
        final String _sql = "SELECT icon, icon_color FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        _statement.bindLong(1, itemId);
        _statement.bindLong(2, itemType);
        // A null package name binds NULL, and launcher_icon_pack_package_name = NULL is never true
        // in SQL, so the lookup then returns null.
        if (launcherPackageName == null) {
            _statement.bindNull(3);
        } else {
            _statement.bindString(3, launcherPackageName);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final CustomIcon.IconData _result;
            // Only the first matching row is read; with no match the method returns null, so
            // callers must check for it.
            if(_cursor.moveToFirst()) {
                final byte[] _tmpIcon;
                _tmpIcon = _cursor.getBlob(_cursorIndexOfIcon);
                final int _tmpIconColor;
                _tmpIconColor = _cursor.getInt(_cursorIndexOfIconColor);
                _result = new CustomIcon.IconData(_tmpIcon,_tmpIconColor);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteEntries(int itemId, int itemType, String launcherPackageName) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = deleteStatement.acquire();
        _stmt.bindLong(1, itemId);
        _stmt.bindLong(2, itemType);
        if (launcherPackageName == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, launcherPackageName);
        }
        // The statement is bound before the transaction opens. The finally block ends the
        // transaction and returns the statement even if the delete throws, and without
        // setTransactionSuccessful the delete is rolled back.
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteStatement.release(_stmt);
        }
    }

    @Override
    public void addEntry(CustomIcon icon) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Inserted rows keep whatever flags the caller set, and a row without bit 1 is ignored
            // by every other method here.
            insertionAdapter.insert(icon);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void notifyStatus(int itemId, String launcherPackageName) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = updateStatement.acquire();
        _stmt.bindLong(1, itemId);
        if (launcherPackageName == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, launcherPackageName);
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateStatement.release(_stmt);
        }
    }
}
