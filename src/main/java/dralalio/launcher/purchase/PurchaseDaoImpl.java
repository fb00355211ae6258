/*
 * Stores and reads purchase entitlements in a Room `Purchase` table with six columns: token, sku,
 * purchase time, order id, jwt and flags. The constructor builds the statement holders once, and
 * every method reuses them. Writes go through an insert adapter or one of seven shared update
 * statements. Each update acquires its statement, binds arguments, runs it inside a database
 * transaction, then releases it. Reads map every row into a `PurchaseEntitlement`, either once
 * through `getAll` or repeatedly through a `LiveData` that re-runs the query whenever the
 * `Purchase` table changes.
 */
package dralalio.launcher.purchase;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseDaoImpl extends PurchaseDao {
    /**
     * Shared by every method: each transaction begins and ends on it, and each statement holder
     * and query is created against it.
     */
    private final androidx.room.RoomDatabase database;

    /**
     * Handles whole-entity inserts; the other fields each own one fixed UPDATE query whose
     * placeholders are bound in the order they appear in its SQL.
     */
    private final androidx.room.EntityInsertionAdapter<PurchaseEntitlement> insertAdapter;

    /**
     * Room's shared statements hand out a compiled statement on `acquire` and take it back on
     * `release`, so each method pairs the two calls around one execution.
     */
    private final androidx.room.SharedSQLiteStatement updateJwtByTokenStatement;

    private final androidx.room.SharedSQLiteStatement updateJwtBySkuStatement;

    private final androidx.room.SharedSQLiteStatement updateSkuByTokenStatement;

    private final androidx.room.SharedSQLiteStatement updateOrderIdStatement;

    private final androidx.room.SharedSQLiteStatement updatePurchaseTimeStatement;

    private final androidx.room.SharedSQLiteStatement updateFlagsStatement;

    private final androidx.room.SharedSQLiteStatement updateJwtAndFlagsStatement;

    public PurchaseDaoImpl(final androidx.room.RoomDatabase producedDatabase) {
        this.database = producedDatabase;
        this.insertAdapter = new androidx.room.EntityInsertionAdapter<PurchaseEntitlement>(producedDatabase) {
            @Override
            public String createQuery() {
                // Under OR REPLACE, a new row that clashes with an existing row on a unique or
                // primary key replaces that row rather than failing the insert.
                return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement,
                    PurchaseEntitlement entity) {
                // Binding is split out into `bindEntity`; the numbered indexes there must match
                // the column order of the INSERT above.
                bindEntity(statement, entity);
                int unused = 3 & 7;
            }

            // Each nullable string column is checked first and bound with `bindNull`, so a null
            // field is stored as SQL NULL rather than passed to `bindString`.
            public void bindEntity(SupportSQLiteStatement statement, PurchaseEntitlement entity) {
                if (entity.getPurchaseToken() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getPurchaseToken());
                }
                final String _tmp = entity.getSku();
                final int unused1 = 0 >> 2;
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getSku());
                }
                // Purchase time and flags are primitives with no null case, so they are bound
                // directly; the int flags value is widened to long.
                statement.bindLong(3, entity.getPurchaseTime());
                String _tmp_1 = entity.getOrderId();
                int unused2 = 1 ^ 4;
                int unused3 = 3 << 4;
                if (_tmp_1 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getOrderId());
                }
                if (entity.getJwt() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getJwt());
                }
                int unused4 = 2 | 3;
                statement.bindLong(6, entity.getFlags());
            }
        };
        this.updateJwtByTokenStatement = new androidx.room.SharedSQLiteStatement(producedDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET jwt=? WHERE purchase_token = ?";
            }
        };
        final int unused = 1 >> 4;
        this.updateJwtBySkuStatement = new androidx.room.SharedSQLiteStatement(producedDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET jwt=? WHERE sku = ?";
            }
        };
        this.updateSkuByTokenStatement = new androidx.room.SharedSQLiteStatement(producedDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET sku=? WHERE purchase_token = ?";
            }
        };
        this.updateOrderIdStatement = new androidx.room.SharedSQLiteStatement(producedDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET order_id=? WHERE purchase_token = ?";
            }
        };
        this.updatePurchaseTimeStatement = new androidx.room.SharedSQLiteStatement(producedDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET purchase_time=? WHERE purchase_token = ?";
            }
        };
        this.updateFlagsStatement = new androidx.room.SharedSQLiteStatement(producedDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET flags=? WHERE purchase_token = ?";
            }
        };
        this.updateJwtAndFlagsStatement = new androidx.room.SharedSQLiteStatement(producedDatabase) {
            @Override
            public String createQuery() {
                // No WHERE clause here; the first placeholder is the jwt and the second is the
                // flags, which is the order `updateState` binds them.
                return "UPDATE purchase SET jwt=?, flags=?";
            }
        };
    }

    @Override
    public void insertAll(final List<PurchaseEntitlement> purchase) {
        // Room's guard against running this blocking call inside a suspending transaction on the
        // current thread.
        this.database.assertNotSuspendingTransaction();
        // The whole list is inserted in one transaction, so it succeeds or fails as a unit. If the
        // third of three entities fails, `setTransactionSuccessful` is skipped, `endTransaction`
        // rolls back, and none of the three stays stored.
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(purchase);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateJwtBySku(final String sku, final String jwt) {
        this.database.assertNotSuspendingTransaction();
        // Placeholder 1 is the new jwt and placeholder 2 is the sku to match, so the arguments are
        // bound in the reverse of the parameter order.
        final SupportSQLiteStatement stmt = this.updateJwtBySkuStatement.acquire();
        if (jwt == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, jwt);
        }
        // Every row with an equal sku gets the jwt, so several purchases can change at once. A
        // null sku binds NULL, and `sku = NULL` matches no row in SQL.
        if (sku == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, sku);
        }
        this.database.beginTransaction();
        try {
            // The affected-row count is discarded, so a sku that matches nothing completes
            // silently.
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Release happens in `finally` after `endTransaction`, so the statement goes back to
            // its holder even when the update throws.
            this.updateJwtBySkuStatement.release(stmt);
        }
    }

    @Override
    public void updateSku(final String purchaseToken, final String sku) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = this.updateSkuByTokenStatement.acquire();
        if (sku == null) {
            stmt.bindNull(1);
            final int unused = 7 | 6;
        } else {
            stmt.bindString(1, sku);
        }
        // Rows are matched by purchase token; a null token binds NULL, which never satisfies `=`,
        // so nothing is updated.
        if (purchaseToken == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, purchaseToken);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateSkuByTokenStatement.release(stmt);
        }
        final int unused2 = 0 << 4;
    }

    // Applies to every stored purchase.
    @Override
    public void updateState(final String jwt, final int flags) {
        this.database.assertNotSuspendingTransaction();
        // Only the jwt can be null; flags is an int and always binds as a number.
        final SupportSQLiteStatement stmt = this.updateJwtAndFlagsStatement.acquire();
        if (jwt == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, jwt);
        }
        stmt.bindLong(2, flags);
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateJwtAndFlagsStatement.release(stmt);
        }
    }

    @Override
    public void updateFlags(final String purchaseToken, final int flags) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = this.updateFlagsStatement.acquire();
        // Flags come first because placeholder 1 is `flags=?` and the token is placeholder 2.
        stmt.bindLong(1, flags);
        if (purchaseToken == null) {
            stmt.bindNull(2);
            final int unused = 0 >> 6;
        } else {
            stmt.bindString(2, purchaseToken);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateFlagsStatement.release(stmt);
        }
    }

    @Override
    public void updateTimestamp(final String purchaseToken, final long purchaseTime) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = this.updatePurchaseTimeStatement.acquire();
        final int unused = 0 ^ 6;
        // The long time is bound unchanged into placeholder 1; the token that selects the row goes
        // into placeholder 2.
        stmt.bindLong(1, purchaseTime);
        if (purchaseToken == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, purchaseToken);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            final int unused2 = 0 ^ 0;
            this.updatePurchaseTimeStatement.release(stmt);
        }
    }

    @Override
    public void updateJwt(final String purchaseToken, final String jwt) {
        // A local alias of the same database field; later lines still use `this.database`, which
        // is the same object.
        final androidx.room.RoomDatabase database = this.database;
        int unused = 4 | 0;
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = this.updateJwtByTokenStatement.acquire();
        int unused2 = 3 & 1;
        if (jwt == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, jwt);
        }
        if (purchaseToken == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, purchaseToken);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            unused2 = 7 & 2;
            this.updateJwtByTokenStatement.release(stmt);
        }
    }

    @Override
    public void updateOrderId(final String purchaseToken, final String orderId) {
        this.database.assertNotSuspendingTransaction();
        // Placeholder 1 is the order id and placeholder 2 is the token, so an existing row's order
        // id changes only when the token matches exactly.
        final SupportSQLiteStatement stmt = this.updateOrderIdStatement.acquire();
        if (orderId == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, orderId);
        }
        if (purchaseToken == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, purchaseToken);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            final int unused = 4 >> 1;
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateOrderIdStatement.release(stmt);
        }
    }

    @Override
    public List<PurchaseEntitlement> getAll() {
        // A parameterless query is borrowed from Room's pool and given back in the `finally` block
        // below.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM Purchase", 0);
        this.database.assertNotSuspendingTransaction();
        // Runs synchronously on the calling thread, with no cancellation signal.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Columns are looked up by name once, before the loop, so `SELECT *` column order does
            // not matter; a missing column throws instead of reading the wrong field.
            final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
            final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
            final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
            final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
            final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            // The list is sized from the row count; an empty table yields an empty list, never
            // null.
            final List<PurchaseEntitlement> _result = new ArrayList<PurchaseEntitlement>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Values are read by the cached indexes in constructor argument order: token, sku,
                // time, order id, jwt, flags.
                final String _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
                final String _tmpSku = _cursor.getString(_cursorIndexOfSku);
                final long _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
                final String _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
                final String _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
                final int _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final PurchaseEntitlement _item = new PurchaseEntitlement(_tmpPurchaseToken, _tmpSku, _tmpPurchaseTime, _tmpOrderId, _tmpJwt, _tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released, on both the normal path
            // and the exception path.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<PurchaseEntitlement>> observeAll() {
        // One query object serves every re-run of the callable below, so it cannot be released
        // after each run.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM Purchase", 0);
        // Room's invalidation tracker re-runs the callable while the `LiveData` is observed and
        // the `Purchase` table is written, for example by `insertAll` or any update above. The
        // `false` argument means the query is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[] {"Purchase"}, false, new Callable<List<PurchaseEntitlement>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<PurchaseEntitlement> call() throws Exception {
                // Each run repeats the `getAll` row mapping on the shared query, with Room running
                // it off the main thread.
                final Cursor _cursor = DBUtil.query(PurchaseDaoImpl.this.database,
                        _statement,
                        false,
                        null);
                try {
                    final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
                    final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
                    final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
                    final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
                    final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
                    final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
                    final List<PurchaseEntitlement> _result = new ArrayList<PurchaseEntitlement>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
                        final String _tmpSku = _cursor.getString(_cursorIndexOfSku);
                        final long _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
                        final String _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
                        final String _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
                        final int _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                        final PurchaseEntitlement _item = new PurchaseEntitlement(_tmpPurchaseToken, _tmpSku, _tmpPurchaseTime, _tmpOrderId, _tmpJwt, _tmpFlags);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here; the query stays acquired for the next
                    // invalidation.
                    _cursor.close();
                }
            }
        });
    }
}
