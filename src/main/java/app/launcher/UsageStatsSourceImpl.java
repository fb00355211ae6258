/*
 * Runs the SQL behind the launch history stored in the Oc table of a Room database. It reads the
 * launches in a time range, counts launches per app by joining the App table, and deletes rows for
 * given items or all rows at once. Each read binds its range, reads the cursor, and closes the
 * cursor and query in a finally block. Each write runs in a transaction that is marked successful
 * only after the statement has run, so a throw rolls it back. Every query and delete first checks
 * that it is not called inside a suspending transaction.
 */
package app.launcher;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class UsageStatsSourceImpl extends UsageStatsSource {
    private final RoomDatabase __db;

    /**
     * Compiled once and reused by clear through acquire and release, instead of being compiled on
     * each call.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public UsageStatsSourceImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Oc";
            }
        };
    }

    @Override
    public LaunchSession[] getSessions(final long start, final long end) {
        // Both bounds are inclusive, and rows come back oldest first, which firstStatFor and
        // lastStatFor in the base class rely on.
        final String _sql = "SELECT * FROM Oc WHERE date >= ? AND date <= ? ORDER BY date";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, start);
        _argIndex = 2;
        _statement.bindLong(_argIndex, end);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
            // Sized to the cursor's row count and filled in cursor order.
            final LaunchSession[] _result = new LaunchSession[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final LaunchSession _item;
                final long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final int _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final EntryKey _tmpKey;
                final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpType = _cursor.getInt(_cursorIndexOfType);
                // item_id and item_type together give the key of the launched item.
                _tmpKey = new EntryKey(_tmpId, _tmpType);
                _item = new LaunchSession(_tmpTimestamp, _tmpFlags, _tmpKey);
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void removeSession(final int itemId, final int itemType) {
        __db.assertNotSuspendingTransaction();
        // Compiled anew on each call, unlike the shared statement that clear uses.
        final SupportSQLiteStatement _stmt = __db.compileStatement(
                "DELETE FROM Oc WHERE item_id = ? AND item_type = ?");
        _stmt.bindLong(1, itemId);
        _stmt.bindLong(2, itemType);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public void deleteEntries(final java.util.List<EntryKey> keys) {
        __db.assertNotSuspendingTransaction();
        // Every key is deleted in one transaction, so a throw part way leaves all rows in place.
        // An empty list commits a transaction that deletes nothing.
        __db.beginTransaction();
        try {
            for (EntryKey key : keys) {
                __db.getOpenHelper().getWritableDatabase().execSQL(
                        "DELETE FROM Oc WHERE item_id = ? AND item_type = ?", new Object[]{key.getId(), key.getType()});
            }
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public java.util.List<AppUsage> queryUsage(final long start, final long end) {
        // Only item type 0 counts. The inner join drops launches whose item_id has no App row. For
        // example, three launches of app A and one of B in the range give [(A, 3), (B, 1)].
        final String _sql = "SELECT App.package_name AS package_name, App.class_name AS class_name, COUNT(*) AS count"
                + " FROM Oc INNER JOIN App ON Oc.item_id = App.id WHERE Oc.item_type = 0 AND Oc.date >= ? AND Oc.date <= ?"
                + " GROUP BY App.package_name, App.class_name ORDER BY count DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, start);
        _statement.bindLong(2, end);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final java.util.List<AppUsage> _result = new java.util.ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Columns are read by position in the order of the SELECT: package, class, count.
                final android.content.ComponentName _component = new android.content.ComponentName(
                        _cursor.getString(0), _cursor.getString(1));
                _result.add(new AppUsage(_component, _cursor.getInt(2)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
