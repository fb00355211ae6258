/*
 * Reads and deletes rows of the Feed table. It reads the rows of one feed type into SaveEntry
 * objects, and deletes rows all at once, by item, or by removed app ids within one feed type.
 * Before each write it asserts that no suspending transaction is open. Each write then runs in its
 * own transaction and commits only if setTransactionSuccessful is reached. clear reuses one shared
 * prepared statement, removeItem compiles a fresh statement on each call, and setFlags runs raw
 * SQL once per id.
 */
package app.launcher;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ShortcutStoreImpl extends ShortcutStore {
    private final RoomDatabase __db;

    /**
     * Shared so the constant DELETE is compiled once and reused; each acquire must be paired with
     * a release, as clear does.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public ShortcutStoreImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Feed";
            }
        };
    }

    @Override
    public SaveEntry[] findByType(final int type) {
        // Ordering by id and then item_index returns the rows grouped by feed and in stored item
        // order.
        final String _sql = "SELECT * FROM Feed WHERE type = ? ORDER BY id, item_index";
        // A pooled query with one bind argument; it is released in the finally block together with
        // the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfItemIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "item_index");
            // item_id and item_type are the columns of the embedded EntryKey; if a column is
            // missing, getColumnIndexOrThrow throws before any row is read.
            final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
            // The array is sized from the row count up front, so each row fills one slot; no rows
            // give an empty array.
            final SaveEntry[] _result = new SaveEntry[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final SaveEntry _item;
                final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpItemIndex = _cursor.getInt(_cursorIndexOfItemIndex);
                final EntryKey _tmpItemKey;
                final int _tmpId_1 = _cursor.getInt(_cursorIndexOfId_1);
                final int _tmpType_1 = _cursor.getInt(_cursorIndexOfType_1);
                _tmpItemKey = new EntryKey(_tmpId_1, _tmpType_1);
                _item = new SaveEntry(_tmpId, _tmpType, _tmpItemIndex, _tmpItemKey);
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
    public void removeItem(final int itemId, final int itemType) {
        __db.assertNotSuspendingTransaction();
        // This deletes the item from every feed type at once.
        final SupportSQLiteStatement _stmt = __db.compileStatement(
                "DELETE FROM Feed WHERE item_id = ? AND item_type = ?");
        _stmt.bindLong(1, itemId);
        _stmt.bindLong(2, itemType);
        // If setTransactionSuccessful is not reached, endTransaction rolls the delete back, so an
        // exception leaves the table unchanged.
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
            // Runs even when the transaction throws, so the shared statement is always returned
            // for reuse.
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public void setFlags(final java.util.List<Integer> itemIds, final int feedType) {
        __db.assertNotSuspendingTransaction();
        // One transaction covers every per-id delete: either all listed ids are removed or, on an
        // exception, none are. An empty list commits without changes.
        __db.beginTransaction();
        try {
            for (Integer id : itemIds) {
                // Only app rows (item_type 0) in the given feed type go. Example: ids [3, 7] with
                // feedType 2 delete those two apps' rows from feed type 2 only.
                __db.getOpenHelper().getWritableDatabase().execSQL(
                        "DELETE FROM Feed WHERE type = ? AND item_type = 0 AND item_id = ?", new Object[]{feedType, id});
            }
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
