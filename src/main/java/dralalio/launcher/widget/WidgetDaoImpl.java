/*
 * Stores, reads and deletes rows of the SQLite table Widget through Room, turning each row into a
 * WidgetInfo and back. The constructor builds one insert adapter, one full-row update adapter and
 * five reusable statements, all tied to the same database. Each write takes a statement, binds its
 * arguments, runs it in a transaction and then releases it. Each read takes a pooled query, reads
 * it through a cursor, and closes the cursor and releases the query in a finally block. updateSize
 * and updateAlignment run as suspending calls through CoroutinesRoom, while the other methods
 * block the calling thread.
 */
package dralalio.launcher.widget;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class WidgetDaoImpl implements WidgetDao {
  /**
   * Every adapter and statement below is built against this database, and every method starts its
   * transactions and queries on it.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter<WidgetInfo> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<WidgetInfo> updateAdapter;

  /**
   * Each shared statement is compiled once and reused, so every acquire must be matched by a
   * release, or later callers get a fresh statement each time.
   */
  private final SharedSQLiteStatement updateSizeStatement;

  private final SharedSQLiteStatement updateFlagsStatement;

  private final SharedSQLiteStatement updateAlignmentStatement;

  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public WidgetDaoImpl(final RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<WidgetInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new entity with id 0 is inserted with a
        // NULL key. OR ABORT makes a constraint conflict throw instead of being ignored.
        return "INSERT OR ABORT INTO `Widget` (`id`,`package_name`,`class_name`,`user`,`time_stamp`,`widget_id`,`label`,`normalized_label`,`width`,`height`,`alignment`,`flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement __statement,
          final WidgetInfo __entity) {
        // Bind indexes follow the column list above, 1 through 12, so reordering either side
        // without the other stores values in the wrong columns.
        __statement.bindLong(1, __entity.getId());
        // Each nullable string is bound with bindNull instead of being passed to bindString.
        if (__entity.getPackageName() == null) {
          __statement.bindNull(2);
        } else {
          __statement.bindString(2, __entity.getPackageName());
        }
        if (__entity.getClassName() == null) {
          __statement.bindNull(3);
        } else {
          __statement.bindString(3, __entity.getClassName());
        }
        __statement.bindLong(4, __entity.getUser());
        __statement.bindLong(5, __entity.getTimeStamp());
        __statement.bindLong(6, __entity.getWidgetId());
        if (__entity.getLabel() == null) {
          __statement.bindNull(7);
        } else {
          __statement.bindString(7, __entity.getLabel());
        }
        if (__entity.getNormalizedLabel() == null) {
          __statement.bindNull(8);
        } else {
          __statement.bindString(8, __entity.getNormalizedLabel());
        }
        __statement.bindLong(9, __entity.getWidth());
        __statement.bindLong(10, __entity.getHeight());
        __statement.bindLong(11, __entity.getAlignment());
        __statement.bindLong(12, __entity.getFlags());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<WidgetInfo>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is rewritten, and the row is matched on that same id. An
        // entity whose id has no row changes nothing.
        return "UPDATE OR ABORT `Widget` SET `id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`time_stamp` = ?,`widget_id` = ?,`label` = ?,`normalized_label` = ?,`width` = ?,`height` = ?,`alignment` = ?,`flags` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement __statement,
          final WidgetInfo __entity) {
        __statement.bindLong(1, __entity.getId());
        if (__entity.getPackageName() == null) {
          __statement.bindNull(2);
        } else {
          __statement.bindString(2, __entity.getPackageName());
        }
        if (__entity.getClassName() == null) {
          __statement.bindNull(3);
        } else {
          __statement.bindString(3, __entity.getClassName());
        }
        __statement.bindLong(4, __entity.getUser());
        __statement.bindLong(5, __entity.getTimeStamp());
        __statement.bindLong(6, __entity.getWidgetId());
        if (__entity.getLabel() == null) {
          __statement.bindNull(7);
        } else {
          __statement.bindString(7, __entity.getLabel());
        }
        if (__entity.getNormalizedLabel() == null) {
          __statement.bindNull(8);
        } else {
          __statement.bindString(8, __entity.getNormalizedLabel());
        }
        __statement.bindLong(9, __entity.getWidth());
        __statement.bindLong(10, __entity.getHeight());
        __statement.bindLong(11, __entity.getAlignment());
        __statement.bindLong(12, __entity.getFlags());
        // The primary key is bound again for the WHERE clause.
        __statement.bindLong(13, __entity.getId());
      }
    };
    this.updateSizeStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholders are filled in the order width, height, id, matching the binds in
        // updateSize.
        final String _query = "UPDATE Widget SET width = (?), height = (?) WHERE id = (?)";
        return _query;
      }
    };
    this.updateFlagsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Widget SET flags = (?) WHERE id = (?)";
        return _query;
      }
    };
    this.updateAlignmentStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Widget SET alignment = (?) WHERE id = (?)";
        return _query;
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Widget WHERE id = (?)";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause this empties the whole table.
        final String _query = "DELETE FROM Widget ";
        return _query;
      }
    };
  }

  @Override
  public int[] getIdsForPackage(final String packageName, final long user) {
    final String _sql = "SELECT id FROM Widget WHERE package_name = (?) AND user = (?)";
    // The query object comes from a pool sized for two arguments and has to be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null packageName binds NULL, and in SQL `package_name = NULL` is never true, so that call
    // returns an empty array.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, user);
    // Fails fast if this blocking call is made inside a suspending Room transaction.
    database.assertNotSuspendingTransaction();
    // The false flag keeps the cursor uncopied, and the null means no cancellation signal is used.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // The array is sized from the row count and filled in cursor order from column 0, the id;
      // for example, three matching rows give an array of length 3.
      final int[] _result = new int[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final int _item;
        _item = _cursor.getInt(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<WidgetInfo> getAll() {
    // Rows come back sorted by ascending id, so the list order is stable between calls.
    final String _sql = "SELECT * FROM Widget ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, so SELECT * column order does
      // not matter. A missing column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      // Presizing to the row count avoids regrowing the list; an empty table gives an empty list,
      // not null.
      final List<WidgetInfo> _result = new ArrayList<WidgetInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WidgetInfo _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        final long _tmpUser;
        _tmpUser = _cursor.getLong(_cursorIndexOfUser);
        final long _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final String _tmpNormalizedLabel;
        _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        final int _tmpAlignment;
        _tmpAlignment = _cursor.getInt(_cursorIndexOfAlignment);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        // The argument order must match WidgetInfo's constructor, since several neighbouring
        // fields share a type and a swap would compile without error.
        _item = new WidgetInfo(_tmpId,_tmpPackageName,_tmpClassName,_tmpUser,_tmpTimeStamp,_tmpWidgetId,_tmpLabel,_tmpNormalizedLabel,_tmpWidth,_tmpHeight,_tmpAlignment,_tmpFlags);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object updateSize(final int id, final int width, final int height, final Continuation<? super Unit> continuation) {
    // The true flag runs the Callable inside a transaction on Room's own executor. The result is
    // either Unit or a suspension marker that the coroutine machinery resolves.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // Arguments are bound before the transaction begins. The statement is released in finally
        // after endTransaction, so a failing update still returns it.
        final SupportSQLiteStatement _stmt = updateSizeStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, width);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, height);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        database.beginTransaction();
        try {
          // The count of changed rows is ignored, so an id with no row finishes without error.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          updateSizeStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object updateAlignment(final int id, final int alignment, final Continuation<? super Unit> continuation) {
    // Works like updateSize, with alignment bound first and id second to match the statement's
    // placeholders.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        final SupportSQLiteStatement _stmt = updateAlignmentStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, alignment);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          updateAlignmentStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public void insert(final WidgetInfo shortcuts) {
    // Unlike the two suspending updates, this and the remaining writes run on the caller's thread.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // A conflict throws from here, which skips setTransactionSuccessful, so endTransaction rolls
      // the insert back.
      insertionAdapter.insert(shortcuts);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateFlags(final int id, final int flags) {
    database.assertNotSuspendingTransaction();
    // This is the blocking counterpart of updateAlignment: flags is bound first and id second.
    final SupportSQLiteStatement _stmt = updateFlagsStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, flags);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateFlagsStatement.release(_stmt);
    }
  }

  @Override
  public Integer getIdByTimeStamp(final long timeStamp) {
    // Only the first row is read, so if several rows share a timestamp, one of them is returned
    // with no ordering given.
    final String _sql = "SELECT id FROM Widget WHERE time_stamp = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timeStamp);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final Integer _result;
      // The Integer is null both when no row matches and when the first row's id column is NULL.
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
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
  public void deleteById(final int id) {
    database.assertNotSuspendingTransaction();
    // Deleting an id that has no row leaves the table as it was and raises nothing.
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // No arguments are bound because the statement has no placeholders.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public void update(final WidgetInfo user) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handle runs the full-row UPDATE for this entity, matched by its id. The changed-row count
      // it returns is discarded.
      updateAdapter.handle(user);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<Integer> findWidgetIds(final String packageName, final long user) {
    final List<Integer> ids = new ArrayList<Integer>();
    // Boxes each id from getIdsForPackage into the list in the same order, so no match yields an
    // empty list.
    for (final int id : getIdsForPackage(packageName, user)) {
      ids.add(id);
    }
    return ids;
  }
}
