package dralalio.launcher.icon;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import app.launcher.H5euz0c40WbTZyL;
import app.launcher.Z0rSseG0Jiql;
import app.launcher.fR4wI6Q9FWBazOV7wCafKw9;
import app.launcher.EntryKey;

import java.util.ArrayList;
import java.util.List;

public final class CustomIconDaoImpl extends CustomIconDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<CustomIcon> insertionAdapter;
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
            public void bind(fR4wI6Q9FWBazOV7wCafKw9 statement, CustomIcon value) {
                if (value.getIcon() == null) {
                    statement.ynGm70H0ReoTxxtR5(1);
                } else {
                    statement.rlCt5AGK9A6VCsXd6gV1l(1, value.getIcon());
                }
                statement.RxTNR8rnV0MN5DKwD(2, value.getIconColor());
                statement.RxTNR8rnV0MN5DKwD(3, value.getFlags());
                if (value.getIconPackPackageName() == null) {
                    statement.ynGm70H0ReoTxxtR5(4);
                } else {
                    statement.XePOX8ZnSA3jK3(4, value.getIconPackPackageName());
                }
                if (value.getIconResourceName() == null) {
                    statement.ynGm70H0ReoTxxtR5(5);
                } else {
                    statement.XePOX8ZnSA3jK3(5, value.getIconResourceName());
                }
                if (value.getLauncherPackageName() == null) {
                    statement.ynGm70H0ReoTxxtR5(6);
                } else {
                    statement.XePOX8ZnSA3jK3(6, value.getLauncherPackageName());
                }
                statement.RxTNR8rnV0MN5DKwD(7, value.getSuggestionIndex());
                statement.RxTNR8rnV0MN5DKwD(8, value.getVersion());
                EntryKey _tmpItemKey = value.getItemKey();
                if (_tmpItemKey != null) {
                    statement.RxTNR8rnV0MN5DKwD(9, _tmpItemKey.getItemId());
                    statement.RxTNR8rnV0MN5DKwD(10, _tmpItemKey.getItemType());
                } else {
                    statement.ynGm70H0ReoTxxtR5(9);
                    statement.ynGm70H0ReoTxxtR5(10);
                }
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
            }
        };
        this.updateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE CustomIcon SET flags = flags | 3 WHERE item_id = (?) AND item_type = 0 AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
            }
        };
    }

    @Override
    public List<CustomIcon.IconKey> getEntries() {
        final String _sql = "SELECT item_id, icon_icon_pack_package_name, icon_resource_name, launcher_icon_pack_package_name FROM CustomIcon WHERE item_type = 0 AND flags & 1 == 1 AND flags & 3 != 3";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = Z0rSseG0Jiql.lMZsoL1Od45zQy0moGtxwW(database, _statement, false, null);
        try {
            final int _cursorIndexOfItemId = H5euz0c40WbTZyL.lMZsoL1Od45zQy0moGtxwW(_cursor, "item_id");
            final int _cursorIndexOfIconIconPackPackageName = H5euz0c40WbTZyL.lMZsoL1Od45zQy0moGtxwW(_cursor, "icon_icon_pack_package_name");
            final int _cursorIndexOfIconResourceName = H5euz0c40WbTZyL.lMZsoL1Od45zQy0moGtxwW(_cursor, "icon_resource_name");
            final int _cursorIndexOfLauncherIconPackPackageName = H5euz0c40WbTZyL.lMZsoL1Od45zQy0moGtxwW(_cursor, "launcher_icon_pack_package_name");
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
        final String _sql = "SELECT icon, icon_color FROM CustomIcon WHERE item_id = (?) AND item_type = (?) AND launcher_icon_pack_package_name = (?) AND flags & 1 != 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        _statement.bindLong(1, itemId);
        _statement.bindLong(2, itemType);
        if (launcherPackageName == null) {
            _statement.bindNull(3);
        } else {
            _statement.bindString(3, launcherPackageName);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = Z0rSseG0Jiql.lMZsoL1Od45zQy0moGtxwW(database, _statement, false, null);
        try {
            final int _cursorIndexOfIcon = H5euz0c40WbTZyL.lMZsoL1Od45zQy0moGtxwW(_cursor, "icon");
            final int _cursorIndexOfIconColor = H5euz0c40WbTZyL.lMZsoL1Od45zQy0moGtxwW(_cursor, "icon_color");
            final CustomIcon.IconData _result;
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
        fR4wI6Q9FWBazOV7wCafKw9 _stmt = deleteStatement.acquire();
        _stmt.RxTNR8rnV0MN5DKwD(1, itemId);
        _stmt.RxTNR8rnV0MN5DKwD(2, itemType);
        if (launcherPackageName == null) {
            _stmt.ynGm70H0ReoTxxtR5(3);
        } else {
            _stmt.XePOX8ZnSA3jK3(3, launcherPackageName);
        }
        database.beginTransaction();
        try {
            _stmt.oOjEpLbjhIva8();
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
            insertionAdapter.insert(icon);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void notifyStatus(int itemId, String launcherPackageName) {
        database.assertNotSuspendingTransaction();
        fR4wI6Q9FWBazOV7wCafKw9 _stmt = updateStatement.acquire();
        _stmt.RxTNR8rnV0MN5DKwD(1, itemId);
        if (launcherPackageName == null) {
            _stmt.ynGm70H0ReoTxxtR5(2);
        } else {
            _stmt.XePOX8ZnSA3jK3(2, launcherPackageName);
        }
        database.beginTransaction();
        try {
            _stmt.oOjEpLbjhIva8();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateStatement.release(_stmt);
        }
    }
}
