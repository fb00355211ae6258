/*
 * Reads and writes rows of the SQLite table `Shortcut` through Room's runtime helpers, turning
 * cursor rows into `ShortcutEntity` objects or into the lighter six-column `CachedShortcutItem`.
 * The constructor builds the insert, replace and update adapters and the shared delete and usage
 * statements once; the write methods then reuse them on the one `RoomDatabase`. Each read acquires
 * a pooled query, binds its arguments, walks the cursor, and closes the cursor and releases the
 * query in `finally`. Each write runs inside begin, mark-successful, end, so an exception rolls
 * that write back. The short methods at the end forward to the query methods above them.
 */
package dralalio.launcher.shortcut;

import android.database.Cursor;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import app.launcher.MostUsedApps;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no mutable state of its own beyond what the adapters and shared statements keep, so one
 * instance can serve any caller that uses the same `RoomDatabase`.
 */
public final class ShortcutDaoImpl implements ShortcutDao {

    /**
     * The database every query, statement and transaction in this class runs against; all the
     * adapters below are built on this same instance.
     */
    private final RoomDatabase database;
    /**
     * Writes with INSERT OR REPLACE, so a row that collides with an existing key replaces that row
     * instead of failing; used only by `insertOrReplaceShortcut`.
     */
    private final EntityInsertionAdapter<ShortcutEntity> insertOrReplaceAdapter;
    /**
     * Writes with INSERT OR ABORT, so a key collision throws and, inside the callers'
     * transactions, rolls the whole call back; used by `insertShortcut` and `insertShortcuts`.
     */
    private final EntityInsertionAdapter<ShortcutEntity> insertOrAbortAdapter;
    /**
     * Issues UPDATE OR ABORT for whole entities, matching the row through a 24th bound value; used
     * by `updateShortcut` and `updateShortcuts`.
     */
    private final EntityDeletionOrUpdateAdapter<ShortcutEntity> updateAdapter;
    /**
     * Reusable compiled statement that sets the `usage` column of one row chosen by id;
     * `updateRank` acquires and releases it around each call.
     */
    private final SharedSQLiteStatement updateUsageStatement;
    /**
     * Reusable statement that empties the whole table; only `clearShortcuts` runs it.
     */
    private final SharedSQLiteStatement deleteAllStatement;
    /**
     * Reusable statement that deletes the single row whose `id` equals its one argument;
     * `removeShortcutsForUser` runs it.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    /**
     * Builds every adapter and shared statement up front against the given database; none of them
     * compile SQL until first use, so constructing this object does no database work.
     */
    public ShortcutDaoImpl(RoomDatabase database) {
        this.database = database;
        // Binds entity getters to placeholders 1 to 23 strictly by position, so the Nth bind lands
        // in the Nth column of the list in `createQuery`; reordering either side without the other
        // shifts values into the wrong columns.
        this.insertOrReplaceAdapter = new EntityInsertionAdapter<ShortcutEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, ShortcutEntity entity) {
                // Nullable strings and blobs go through `bindNull` when absent rather than being
                // passed as null, and the same if/else pattern repeats for every object-typed
                // getter below.
                if (entity.getBitmap() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindBlob(1, entity.getBitmap());
                }
                // Primitive getters are bound straight with `bindLong`, ints widening to long;
                // they have no null case, so a zero is written as a real zero except at slot 3
                // where `nullif` applies.
                statement.bindLong(2, entity.getFlags());
                statement.bindLong(3, entity.getUserId());
                if (entity.getShortLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getShortLabel());
                }
                if (entity.getLongLabel() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getLongLabel());
                }
                statement.bindLong(6, entity.getLastModified());
                if (entity.getPackageName() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getPackageName());
                }
                if (entity.getLaunchIntents() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getLaunchIntents());
                }
                if (entity.getCategories() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getCategories());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getTitle());
                }
                if (entity.getOriginalLabel() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getOriginalLabel());
                }
                if (entity.getDescription() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getDescription());
                }
                // Slots 13 to 20 and 23 are all numeric and always bound; slots 14, 21 and 22
                // repeat the null guard for the icon blob and the two trailing strings.
                statement.bindLong(13, entity.getRank());
                if (entity.getIconData() == null)  {
                    statement.bindNull(14);
                } else {
                    statement.bindBlob(14, entity.getIconData());
                }
                statement.bindLong(15, entity.getPriority());
                statement.bindLong(16, entity.getTimestamp());
                statement.bindLong(17, entity.getType());
                statement.bindLong(18, entity.getPosition());
                statement.bindLong(19, entity.getBucket());
                statement.bindLong(20, entity.getUsage());
                if (entity.getKey() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.getKey());
                }
                if (entity.getShortcutTarget() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, entity.getShortcutTarget());
                }
                statement.bindLong(23, entity.getWeight());
            }

            @Override
            public String createQuery() {
                // The third placeholder is wrapped in `nullif(?, 0)`, so whenever the value bound
                // at slot 3 is 0 the `id` column receives NULL instead of 0; any other value is
                // stored as given.
                return "INSERT OR REPLACE INTO `Shortcut` (`icon`,`icon_color`,`id`,`package_name`,`class_name`,`user`,`shortcut_id`,`launch_intents`,`categories`,`label`,`original_label`,`normalized_label`,`flags`,`original_icon`,`original_icon_color`,`time_stamp`,`type`,`fallback_app_id`,`app_id`,`usage`,`icon_res`,`long_label`,`rank`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Same 23 positional binds as the replace adapter; only the conflict clause in its SQL
        // differs, so a change to one bind list has to be mirrored in the other two adapters.
        this.insertOrAbortAdapter = new EntityInsertionAdapter<ShortcutEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, ShortcutEntity entity) {
                if (entity.getBitmap() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindBlob(1, entity.getBitmap());
                }
                statement.bindLong(2, entity.getFlags());
                statement.bindLong(3, entity.getUserId());
                if (entity.getShortLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getShortLabel());
                }
                if (entity.getLongLabel() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getLongLabel());
                }
                statement.bindLong(6, entity.getLastModified());
                if (entity.getPackageName() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getPackageName());
                }
                if (entity.getLaunchIntents() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getLaunchIntents());
                }
                if (entity.getCategories() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getCategories());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getTitle());
                }
                if (entity.getOriginalLabel() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getOriginalLabel());
                }
                if (entity.getDescription() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getDescription());
                }
                statement.bindLong(13, entity.getRank());
                if (entity.getIconData() == null)  {
                    statement.bindNull(14);
                } else {
                    statement.bindBlob(14, entity.getIconData());
                }
                statement.bindLong(15, entity.getPriority());
                statement.bindLong(16, entity.getTimestamp());
                statement.bindLong(17, entity.getType());
                statement.bindLong(18, entity.getPosition());
                statement.bindLong(19, entity.getBucket());
                statement.bindLong(20, entity.getUsage());
                if (entity.getKey() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.getKey());
                }
                if (entity.getShortcutTarget() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, entity.getShortcutTarget());
                }
                statement.bindLong(23, entity.getWeight());
            }

            @Override
            public String createQuery() {
                // OR ABORT undoes only the failing statement and raises an error, which then
                // propagates out of `insert` before `setTransactionSuccessful` is reached.
                return "INSERT OR ABORT INTO `Shortcut` (`icon`,`icon_color`,`id`,`package_name`,`class_name`,`user`,`shortcut_id`,`launch_intents`,`categories`,`label`,`original_label`,`normalized_label`,`flags`,`original_icon`,`original_icon_color`,`time_stamp`,`type`,`fallback_app_id`,`app_id`,`usage`,`icon_res`,`long_label`,`rank`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds the same 23 values in the same order as the inserters to the SET list, then one
        // extra value for the WHERE clause.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ShortcutEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, ShortcutEntity entity) {
                if (entity.getBitmap() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindBlob(1, entity.getBitmap());
                }
                statement.bindLong(2, entity.getFlags());
                statement.bindLong(3, entity.getUserId());
                if (entity.getShortLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getShortLabel());
                }
                if (entity.getLongLabel() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getLongLabel());
                }
                statement.bindLong(6, entity.getLastModified());
                if (entity.getPackageName() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getPackageName());
                }
                if (entity.getLaunchIntents() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getLaunchIntents());
                }
                if (entity.getCategories() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getCategories());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getTitle());
                }
                if (entity.getOriginalLabel() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getOriginalLabel());
                }
                if (entity.getDescription() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getDescription());
                }
                statement.bindLong(13, entity.getRank());
                if (entity.getIconData() == null)  {
                    statement.bindNull(14);
                } else {
                    statement.bindBlob(14, entity.getIconData());
                }
                statement.bindLong(15, entity.getPriority());
                statement.bindLong(16, entity.getTimestamp());
                statement.bindLong(17, entity.getType());
                statement.bindLong(18, entity.getPosition());
                statement.bindLong(19, entity.getBucket());
                statement.bindLong(20, entity.getUsage());
                if (entity.getKey() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.getKey());
                }
                if (entity.getShortcutTarget() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, entity.getShortcutTarget());
                }
                statement.bindLong(23, entity.getWeight());
                // Slot 24 feeds `WHERE id = ?` and takes `getUserId()`, the same getter bound at
                // slot 3 for the `id` column, so the update matches the row whose id equals that
                // value.
                statement.bindLong(24, entity.getUserId());
            }

            @Override
            public String createQuery() {
                // UPDATE OR ABORT matches rows by `id` alone; when no row has that id the
                // statement changes nothing and raises no error.
                return "UPDATE OR ABORT `Shortcut` SET `icon` = ?,`icon_color` = ?,`id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`shortcut_id` = ?,`launch_intents` = ?,`categories` = ?,`label` = ?,`original_label` = ?,`normalized_label` = ?,`flags` = ?,`original_icon` = ?,`original_icon_color` = ?,`time_stamp` = ?,`type` = ?,`fallback_app_id` = ?,`app_id` = ?,`usage` = ?,`icon_res` = ?,`long_label` = ?,`rank` = ? WHERE `id` = ?";
            }
        };
        // Two arguments: slot 1 is the new usage value, slot 2 the row id; `updateRank` binds them
        // in that order.
        this.updateUsageStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE Shortcut SET usage = (?) WHERE id = (?)";
            }
        };
        new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE Shortcut SET normalized_label = ? WHERE id = ?";
            }
        };
        // Has no arguments, so `clearShortcuts` binds nothing before executing it.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM Shortcut";
            }
        };
        // One argument, the id to delete; a value matching no row deletes nothing.
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM Shortcut WHERE id = ?";
            }
        };
    }

    /**
     * Lists every row with `type = 0` as a `CachedShortcutItem` carrying id, shortcut id, time
     * stamp, package, user and flags; no ORDER BY, so the list order is whatever SQLite returns,
     * and an empty table gives an empty list.
     */
    @Override
    public List<CachedShortcutItem> getAllShortcuts() {
        final String _sql = "SELECT id, shortcut_id, time_stamp, package_name, user, flags FROM Shortcut WHERE type = 0";
        // Takes a query object from Room's pool sized for zero arguments; it must be handed back
        // with `release` once the cursor is done, which the `finally` block guarantees.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Room check that the call is not made from inside a suspending transaction on another
        // thread; it runs before the query so a misuse fails before touching the database.
        database.assertNotSuspendingTransaction();
        // Runs the query with no cancellation signal; the cursor stays open until the `finally`
        // block closes it.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are resolved by name once, before the loop, so each row read is an
            // index lookup; a missing column throws here instead of returning wrong data.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            // Sizes the list to the cursor's row count so it does not grow while rows are added.
            final List<CachedShortcutItem> _result = new ArrayList<CachedShortcutItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CachedShortcutItem _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _item = new CachedShortcutItem(_tmpId,_tmpShortcutId,_tmpTimestamp,_tmpPackageName,_tmpUserId,_tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor before releasing the pooled query, and both run even if mapping a
            // row throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the `id` of the first `type == 0` row matching package, shortcut id and user, or
     * null when nothing matches or that id is NULL; with several matches and no ORDER BY, which
     * one comes first is not fixed.
     */
    @Override
    public Integer findShortcutId(String packageName, String shortcutId, long userId) {
        final String _sql = "SELECT id FROM Shortcut WHERE type == 0 AND package_name = (?) AND shortcut_id = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // A null argument is bound as SQL NULL, and `package_name = NULL` is never true in SQL, so
        // a null package name makes the query return no row and the method return null.
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if(shortcutId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, shortcutId);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, userId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final Integer _result;
            // Reads only the first row and only column 0, the single selected column; `isNull` is
            // checked so a NULL id maps to null rather than 0.
            if(_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns rows of any type for one package and user whose class name equals the argument or is
     * NULL, each mapped to a full `ShortcutEntity`.
     */
    @Override
    public List<ShortcutEntity> queryShortcuts(String packageName, String activityName,
                                               long userId) {
        // Rows whose flags have bit value 16 set sort first, then by rank descending; for example
        // flags 18 rank 1 gives 18 & 16 = 16 and sorts before flags 2 rank 9, which gives 0.
        final String _sql = "SELECT * FROM Shortcut WHERE package_name = (?) AND (class_name = (?) OR class_name IS NULL) AND user = (?) ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        // A null class name is bound as NULL; `class_name = NULL` never matches, so only rows
        // whose `class_name IS NULL` come back in that case.
        if (activityName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, activityName);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, userId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // The index named for flags points at `icon_color` while `_cursorIndexOfFlags1` points
            // at `flags`; the two are distinct columns, and the same naming repeats in every
            // full-row reader below.
            final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags1 = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfBucket = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfShortcutTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpActivityName;
                _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags1);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                final int _tmpBucket;
                _tmpBucket = _cursor.getInt(_cursorIndexOfBucket);
                final int _tmpWeight;
                _tmpWeight = _cursor.getInt(_cursorIndexOfWeight);
                final String _tmpShortcutTarget;
                _tmpShortcutTarget = _cursor.getString(_cursorIndexOfShortcutTarget);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                // Passes 21 column values positionally; the constructor's parameter order must
                // match this argument order, and integer columns are read with `getInt` without an
                // `isNull` check.
                _item = new ShortcutEntity(_tmp_id,_tmpPackageName,_tmpActivityName,_tmpUserId,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpLastModified,_tmpType,_tmpPosition,_tmpBucket,_tmpWeight,_tmpShortcutTarget,_tmpDescription,_tmpRank);
                final byte[] _tmpBitmap;
                _tmpBitmap = _cursor.getBlob(_cursorIndexOfBitmap);
                // The `icon` blob is not a constructor argument; it is set afterwards, and
                // `getBlob` on a NULL column yields null.
                _item.setBitmap(_tmpBitmap);
                final int _tmpFlags1;
                // The value read from `icon_color` is handed to `setFlags` after construction,
                // while the `flags` column went to the constructor.
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfFlags);
                _item.setFlags(_tmpFlags1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Updates one entity inside its own transaction; `handle` returns the number of rows changed,
     * which this method discards, so a missing row goes unnoticed.
     */
    @Override
    public void updateShortcut(final ShortcutEntity shortcut) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // If the update aborts and throws, `setTransactionSuccessful` is skipped and the
            // `finally` block rolls the transaction back.
            updateAdapter.handle(shortcut);
            database.setTransactionSuccessful();
        } finally {
            // Ending the transaction commits only when it was marked successful just before;
            // otherwise the changes are discarded.
            database.endTransaction();
        }
    }

    /**
     * Writes `rank` into the `usage` column of the row with the given id through the shared
     * statement, in its own transaction.
     */
    @Override
    public void updateRank(final int id, final int rank) {
        database.assertNotSuspendingTransaction();
        // Acquires the shared compiled statement; a second caller acquiring it while this one
        // holds it gets a separate statement, and releasing it afterwards makes it reusable.
        final SupportSQLiteStatement _stmt = updateUsageStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, rank);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // Arguments are bound before the transaction begins; only the execution itself is inside
        // the transaction.
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Released after `endTransaction`, in `finally`, so the shared statement is returned
            // even when execution throws.
            updateUsageStatement.release(_stmt);
        }
    }

    /**
     * Returns the ids of all rows, of any type, for the package and user as a primitive array; a
     * null package name is bound as NULL and so matches nothing, giving an empty array.
     */
    @Override
    public int[] getIdsForPackage(String packageName, long userId) {
        final String _sql = "SELECT id FROM Shortcut WHERE package_name = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, userId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // The array length comes from the row count, and `_index` fills it in cursor order, so
            // every slot is written exactly once.
            final int[] _result = new int[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final int _item;
                // Column 0 is the only selected column; it is read with `getInt` and no `isNull`
                // check, since a primitive array cannot hold null.
                _item = _cursor.getInt(0);
                _result[_index] = _item;
                _index++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns `type == 0` rows whose flags have bit value 2 clear, sorted like `queryShortcuts`.
     */
    @Override
    public List<ShortcutEntity> getDynamicShortcuts() {
        // In SQLite `&` binds tighter than `=`, so the filter is `(flags & 2) = 0`; flags 16
        // passes and sorts first, flags 18 gives 2 and is dropped.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND  flags & 2 = 0 ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags1 = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfBucket = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfShortcutTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpActivityName;
                _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags1);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                final int _tmpBucket;
                _tmpBucket = _cursor.getInt(_cursorIndexOfBucket);
                final int _tmpWeight;
                _tmpWeight = _cursor.getInt(_cursorIndexOfWeight);
                final String _tmpShortcutTarget;
                _tmpShortcutTarget = _cursor.getString(_cursorIndexOfShortcutTarget);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmp_id,_tmpPackageName,_tmpActivityName,_tmpUserId,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpLastModified,_tmpType,_tmpPosition,_tmpBucket,_tmpWeight,_tmpShortcutTarget,_tmpDescription,_tmpRank);
                final byte[] _tmpBitmap;
                _tmpBitmap = _cursor.getBlob(_cursorIndexOfBitmap);
                _item.setBitmap(_tmpBitmap);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfFlags);
                _item.setFlags(_tmpFlags1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns rows of any type whose flags have bit value 2 set, sorted by id ascending; it reads
     * the same 23 columns as the other full-row queries.
     */
    @Override
    public List<ShortcutEntity> getPinnedShortcuts() {
        // `flags & 2` alone is the condition: SQLite treats a nonzero result as true, so flags 3
        // or 18 match and flags 16 does not.
        final String _sql = "SELECT * FROM Shortcut WHERE flags & 2 ORDER BY id ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags1 = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpActivityName;
                _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags1);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmp_id,_tmpPackageName,_tmpActivityName,_tmpUserId,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpLastModified,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpBitmap;
                _tmpBitmap = _cursor.getBlob(_cursorIndexOfBitmap);
                _item.setBitmap(_tmpBitmap);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfFlags);
                _item.setFlags(_tmpFlags1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Collects the ids of all rows whose `type` column equals the argument; no ORDER BY, so the
     * order is unspecified.
     */
    @Override
    public List<Integer> getIdsForUser(int type) {
        final String _sql = "SELECT id FROM Shortcut WHERE type = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Integer _item;
                // Unlike `getIdsForPackage`, the list holds boxed values, so a NULL id is kept as
                // a null element rather than turned into 0.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getInt(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Loads every row of the table with no filter and no ordering; the forwarding methods at the
     * end build on this.
     */
    @Override
    public List<ShortcutEntity> getShortcutsForAll() {
        final String _sql = "SELECT * FROM Shortcut";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags1 = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpActivityName;
                _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags1);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmp_id,_tmpPackageName,_tmpActivityName,_tmpUserId,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpLastModified,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpBitmap;
                _tmpBitmap = _cursor.getBlob(_cursorIndexOfBitmap);
                _item.setBitmap(_tmpBitmap);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfFlags);
                _item.setFlags(_tmpFlags1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs the interface's default rank-change logic on this DAO inside one transaction, so all
     * the writes it makes commit together or are rolled back together.
     */
    @Override
    public void applyRankChanges(final List<MostUsedApps.UsageEntry> entries) {
        database.beginTransaction();
        try {
            // The default logic receives `this`, so any DAO methods it calls run on this instance
            // and their own transactions nest inside the one opened here.
            ShortcutDao.DefaultImpls.applyRankChanges(this, entries);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same filter, ordering and mapping as `queryShortcuts`, restricted to rows with `type == 1`.
     */
    @Override
    public List<ShortcutEntity> getShortcutsByComponent(String packageName, String className,
                                                        long userId) {
        // Three arguments in order: package name, class name (also matching NULL class names) and
        // user; rows with bit value 16 in flags sort first, then by rank descending.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 1 AND package_name = (?) AND (class_name = (?) OR class_name IS NULL) AND user = (?) ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if(packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if(className == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, className);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, userId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags1 = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpActivityName;
                _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags1);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmp_id,_tmpPackageName,_tmpActivityName,_tmpUserId,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpLastModified,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpBitmap;
                _tmpBitmap = _cursor.getBlob(_cursorIndexOfBitmap);
                _item.setBitmap(_tmpBitmap);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfFlags);
                _item.setFlags(_tmpFlags1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the full entity of the first `type == 0` row for the package, shortcut id and user,
     * or null when no row matches; null string arguments match nothing.
     */
    @Override
    public ShortcutEntity getShortcut(String packageName, String shortcutId,
                                      long userId) {
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND package_name = (?) AND shortcut_id = (?) AND user = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        if (shortcutId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, shortcutId);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, userId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndex_of_id = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags1 = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final ShortcutEntity _result;
            // Only the first row is mapped; further matches are ignored, and with no ORDER BY
            // which one comes first is not fixed.
            if(_cursor.moveToFirst()) {
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndex_of_id);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpActivityName;
                _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags1);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _result = new ShortcutEntity(_tmp_id,_tmpPackageName,_tmpActivityName,_tmpUserId,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpLastModified,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpBitmap;
                _tmpBitmap = _cursor.getBlob(_cursorIndexOfBitmap);
                _result.setBitmap(_tmpBitmap);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfFlags);
                _result.setFlags(_tmpFlags1);

            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deletes every row whose id is in the array, building one `IN` statement with one placeholder
     * per element.
     */
    @Override
    public void deleteShortcuts(int[] ids) {
        database.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Shortcut WHERE");
        _stringBuilder.append(" ");
        _stringBuilder.append("id IN (");
        final int _inputSize = ids.length;
        // Appends one placeholder per element, comma-separated: ids {4, 7, 9} give `id IN
        // (?,?,?)`; an empty array gives `IN ()`, which SQLite accepts and matches nothing.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The statement is compiled on each call because its placeholder count depends on the
        // input length, so it cannot be one of the shared statements.
        final SupportSQLiteStatement stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        // Binds the elements in array order to placeholders 1 to n; for {4, 7, 9} that is 1→4,
        // 2→7, 3→9.
        for (int _item : ids) {
            stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates a list of entities in one transaction, so either all of the updates are committed
     * or, if any throws, none are.
     */
    @Override
    public void updateShortcuts(final List<ShortcutEntity> shortcuts) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Applies the update adapter to each entity in turn with the same compiled statement;
            // rows matching no id are skipped silently.
            updateAdapter.handleMultiple(shortcuts);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Inserts the list in one transaction with OR ABORT; a key collision on any element throws and
     * discards the inserts already made for earlier elements.
     */
    @Override
    public void insertShortcuts(final List<ShortcutEntity> shortcuts) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Inserts the elements in list order; an empty list inserts nothing and still commits.
            insertOrAbortAdapter.insert(shortcuts);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Looks up one row by id and maps it to a full entity, returning null when no row has that id.
     */
    @Override
    public ShortcutEntity getShortcutAt(int id) {
        final String _sql = "SELECT * FROM Shortcut WHERE id = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags1 = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfBucket = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfShortcutTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final ShortcutEntity _result;
            // An id match can yield at most the rows with that value; only the first is mapped and
            // the rest are ignored.
            if(_cursor.moveToFirst()) {
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpActivityName;
                _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags1);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                final int _tmpBucket;
                _tmpBucket = _cursor.getInt(_cursorIndexOfBucket);
                final int _tmpWeight;
                _tmpWeight = _cursor.getInt(_cursorIndexOfWeight);
                final String _tmpShortcutTarget;
                _tmpShortcutTarget = _cursor.getString(_cursorIndexOfShortcutTarget);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _result = new ShortcutEntity(_tmp_id,_tmpPackageName,_tmpActivityName,_tmpUserId,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpLastModified,_tmpType,_tmpPosition,_tmpBucket,_tmpWeight,_tmpShortcutTarget,_tmpDescription,_tmpRank);
                final byte[] _tmpBitmap;
                _tmpBitmap = _cursor.getBlob(_cursorIndexOfBitmap);
                _result.setBitmap(_tmpBitmap);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfFlags);
                _result.setFlags(_tmpFlags1);

            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Inserts one entity with OR ABORT inside its own transaction; a collision throws to the
     * caller and leaves the table unchanged.
     */
    @Override
    public void insertShortcut(final ShortcutEntity shortcut) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertOrAbortAdapter.insert(shortcut);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns `type == 0` rows whose `user` differs from the argument and whose flags have bit
     * value 2 clear, sorted with bit value 16 first, then rank descending.
     */
    @Override
    public List<ShortcutEntity> getShortcutsByUser(long userId) {
        // For argument 0, a row with user 10 and flags 16 is returned near the top, a row with
        // user 0 is excluded, and a row with user 10 and flags 2 is excluded by the bit test.
        final String _sql = "SELECT * FROM Shortcut WHERE type == 0 AND user != (?) AND  flags & 2 = 0 ORDER BY  (flags & 16) DESC,rank DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_color");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(_cursor, "launch_intents");
            final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
            final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "original_label");
            final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
            final int _cursorIndexOfFlags1 = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon");
            final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(_cursor, "original_icon_color");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "fallback_app_id");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "usage");
            final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_res");
            final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "long_label");
            final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(_cursor, "rank");
            final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ShortcutEntity _item;
                final int _tmp_id;
                _tmp_id = _cursor.getInt(_cursorIndexOfId);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final String _tmpActivityName;
                _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final String _tmpLaunchIntents;
                _tmpLaunchIntents = _cursor.getString(_cursorIndexOfLaunchIntents);
                final String _tmpCategories;
                _tmpCategories = _cursor.getString(_cursorIndexOfCategories);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                final String _tmpOriginalLabel;
                _tmpOriginalLabel = _cursor.getString(_cursorIndexOfOriginalLabel);
                final String _tmpNormalizedLabel;
                _tmpNormalizedLabel = _cursor.getString(_cursorIndexOfNormalizedLabel);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags1);
                final byte[] _tmpOriginalIcon;
                _tmpOriginalIcon = _cursor.getBlob(_cursorIndexOfOriginalIcon);
                final int _tmpOriginalIconColor;
                _tmpOriginalIconColor = _cursor.getInt(_cursorIndexOfOriginalIconColor);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFallbackAppId;
                _tmpFallbackAppId = _cursor.getInt(_cursorIndexOfFallbackAppId);
                final int _tmpAppId;
                _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                final int _tmpUsage;
                _tmpUsage = _cursor.getInt(_cursorIndexOfUsage);
                final String _tmpIconRes;
                _tmpIconRes = _cursor.getString(_cursorIndexOfIconRes);
                final String _tmpLongLabel;
                _tmpLongLabel = _cursor.getString(_cursorIndexOfLongLabel);
                final int _tmpRank;
                _tmpRank = _cursor.getInt(_cursorIndexOfRank);
                _item = new ShortcutEntity(_tmp_id,_tmpPackageName,_tmpActivityName,_tmpUserId,_tmpShortcutId,_tmpLaunchIntents,_tmpCategories,_tmpLabel,_tmpOriginalLabel,_tmpNormalizedLabel,_tmpFlags,_tmpOriginalIcon,_tmpOriginalIconColor,_tmpLastModified,_tmpType,_tmpFallbackAppId,_tmpAppId,_tmpUsage,_tmpIconRes,_tmpLongLabel,_tmpRank);
                final byte[] _tmpBitmap;
                _tmpBitmap = _cursor.getBlob(_cursorIndexOfBitmap);
                _item.setBitmap(_tmpBitmap);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfFlags);
                _item.setFlags(_tmpFlags1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the id of the first row whose package name and `time_stamp` both equal the
     * arguments, or null when none matches or that id is NULL.
     */
    @Override
    public Integer getIdByPackage(String packageName, long installTime) {
        // The `installTime` argument is compared for exact equality with `time_stamp`; no type
        // filter is applied.
        final String _sql = "SELECT id FROM Shortcut WHERE package_name = (?) AND time_stamp = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if(packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, installTime);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final Integer _result;
            if(_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same placeholder-building delete as `deleteShortcuts`, but takes boxed ids; the list must
     * not be null because its size is read first.
     */
    @Override
    public void deleteShortcutsById(List<Integer> ids) {
        database.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Shortcut WHERE");
        _stringBuilder.append(" ");
        _stringBuilder.append("id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : ids) {
            // A null element is bound as SQL NULL; `id IN (NULL)` matches no row, so null entries
            // delete nothing while the other ids still apply.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the id of one row whose `time_stamp` equals the argument, or null; LIMIT 1 with no
     * ORDER BY means any matching row may be the one returned.
     */
    @Override
    public Integer getMaxIdForUser(long userId) {
        // The single argument is bound against `time_stamp`, and only the `id` column is selected.
        final String _sql = "SELECT id FROM Shortcut WHERE time_stamp = (?) LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final Integer _result;
            if(_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs the shared delete-by-id statement with the argument as the id, in its own transaction,
     * deleting at most the rows with that id.
     */
    @Override
    public void removeShortcutsForUser(final int userId) {
        database.assertNotSuspendingTransaction();
        // Acquired outside the transaction and released in `finally` after it ends, following the
        // same order as `updateRank`.
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, userId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByIdStatement.release(_stmt);
        }
    }

    /**
     * Deletes all rows in one transaction; running it on an empty table has no effect and does not
     * throw.
     */
    @Override
    public void clearShortcuts() {
        database.assertNotSuspendingTransaction();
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

    /**
     * Inserts one entity with OR REPLACE in its own transaction; a row that collides with it on a
     * unique key is deleted and the new row takes its place.
     */
    @Override
    public void insertOrReplaceShortcut(final ShortcutEntity shortcut) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The replace adapter uses the same `nullif` rule at slot 3, so a bound 0 there
            // reaches the `id` column as NULL.
            insertOrReplaceAdapter.insert(shortcut);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same six-column projection as `getAllShortcuts`, limited to `type = 0` rows of one package
     * and user; a null package name is bound as NULL and yields an empty list.
     */
    @Override
    public List<CachedShortcutItem> getShortcutsForPackage(String packageName,
                                                                      long userId) {
        // All three conditions must hold; the parentheses around them do not change the result.
        final String _sql = "SELECT id, shortcut_id, time_stamp, package_name, user, flags FROM Shortcut WHERE (package_name = (?) AND user = (?) AND type = 0)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if(packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, userId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcut_id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final List<CachedShortcutItem> _result = new ArrayList<CachedShortcutItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CachedShortcutItem _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpShortcutId;
                _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmpPackageName;
                _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _item = new CachedShortcutItem(_tmpId,_tmpShortcutId,_tmpTimestamp,_tmpPackageName,_tmpUserId,_tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // The names the launcher's callers use, served by the queries above.

    @Override
    public List<ShortcutEntity> getAll() {
        // Forwards to `getShortcutsForAll`, so it returns every row unordered.
        return getShortcutsForAll();
    }

    /**
     * Loads the whole table and filters in Java rather than in SQL, keeping entities whose
     * `getLastModified()` differs from the argument; with argument 0, an entity reporting 0 is
     * dropped and one reporting 10 is kept.
     */
    @Override
    public List<ShortcutEntity> getOthersForUser(long mainUserSerial) {
        final List<ShortcutEntity> result = new ArrayList<ShortcutEntity>();
        // The loop visits rows of every type and flag combination, since `getShortcutsForAll`
        // applies no filter; the result keeps that unordered sequence.
        for (ShortcutEntity entity : getShortcutsForAll()) {
            // the user column is read into lastModified
            if (entity.getLastModified() != mainUserSerial) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public ShortcutEntity getShortcut(int id) {
        // Forwards to `getShortcutAt`, returning null when no row has the id.
        return getShortcutAt(id);
    }

    @Override
    public void deleteIds(int[] ids) {
        // Forwards to `deleteShortcuts`, so an empty array deletes nothing and the delete runs in
        // its own transaction.
        deleteShortcuts(ids);
    }

    @Override
    public void removeShortcutIds(List<Integer> ids) {
        // Forwards to `deleteShortcutsById`, where null elements delete nothing.
        deleteShortcutsById(ids);
    }

    @Override
    public void updateUsage(List<MostUsedApps.UsageEntry> entries) {
        // Forwards to `applyRankChanges`, so the whole batch runs inside one transaction.
        applyRankChanges(entries);
    }
}
