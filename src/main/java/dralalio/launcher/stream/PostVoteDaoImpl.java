/*
 * Stores and reads posts and their vote options in a Room database by implementing the abstract
 * methods of PostDataSource. Two insertion adapters turn entities into INSERT OR REPLACE
 * statements. The write methods run them inside one database transaction. The read methods build a
 * query, bind its arguments and map each cursor row back into a new entity by column name. The
 * deletion method builds an IN list with one placeholder per id and executes it within a
 * transaction. All state shared between the methods is the database and the two adapters created
 * in the constructor.
 */
package dralalio.launcher.stream;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PostVoteDaoImpl extends PostDataSource {
    private final RoomDatabase database;

    /**
     * Writes Post rows; with OR REPLACE, inserting a post whose id already exists replaces that
     * row, so saving post 5 twice leaves only the second version.
     */
    private final EntityInsertionAdapter<PostEntity> postInsertionAdapter;

    /**
     * Writes VoteOption rows keyed by id, each pointing at its post through the post column; a
     * repeated id replaces the earlier row.
     */
    private final EntityInsertionAdapter<VoteOptionEntity> voteOptionInsertionAdapter;

    public PostVoteDaoImpl(RoomDatabase database) {
        this.database = database;
        this.postInsertionAdapter = new EntityInsertionAdapter<PostEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Post` (`id`,`title`,`type`,`timestamp`,`img_url`,`content`,`flags`) VALUES (?,?,?,?,?,?,?)";
            }

            // Binding positions are 1-based and must follow the column order in createQuery;
            // nullable text fields are bound as SQL NULL instead of calling bindString with null.
            @Override
            public void bind(SupportSQLiteStatement stmt, PostEntity value) {
                stmt.bindLong(1, value.getId());
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                stmt.bindLong(4, value.getTimestamp());
                if (value.getImgUrl() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getImgUrl());
                }
                if (value.getContent() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getContent());
                }
                stmt.bindLong(7, value.getFlags());
            }
        };
        this.voteOptionInsertionAdapter = new EntityInsertionAdapter<VoteOptionEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `VoteOption` (`id`,`post`,`data`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VoteOptionEntity value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getPostId());
                if (value.getData() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getData());
                }
            }
        };
    }

    /**
     * Inserts every given vote option in one transaction, so a failure part way rolls back the
     * whole list.
     */
    @Override
    public void setComments(final List<VoteOptionEntity> votes) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.voteOptionInsertionAdapter.insert(votes);
            // Without this call, endTransaction would roll back the inserts.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    // Deletes every post whose id is not in the given list.
    @Override
    public void removeComments(List<Integer> ids) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder _builder = StringUtil.newStringBuilder();
        // One placeholder is generated per list entry, so three ids give "NOT IN(?,?,?)".
        _builder.append("DELETE FROM Post WHERE id NOT IN(");
        int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_builder, _inputSize);
        _builder.append(")");
        String _sql = _builder.toString();
        SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : ids) {
            // A null id is bound as SQL NULL; under SQL rules NOT IN with a NULL in the list is
            // never true, so such a call deletes no rows.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        // The statement is compiled before the transaction starts, and only the execution runs
        // inside it.
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<VoteOptionEntity> getComments(int i) {
        // Returns the vote options whose post column equals the given id, in the order the
        // database returns them, or an empty list when none match.
        final String _sql = "SELECT * FROM VoteOption WHERE post = ?";
        // The acquired query comes from Room's pool and is handed back by release in the finally
        // block, together with closing the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, i);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Columns are looked up by name rather than by position, so the mapping does not
            // depend on the order that SELECT * returns.
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfPostId = CursorUtil.getColumnIndex(_cursor, "post");
            final int _cursorIndexOfData = CursorUtil.getColumnIndex(_cursor, "data");
            final List<VoteOptionEntity> _result = new ArrayList<VoteOptionEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final VoteOptionEntity _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final int _tmpPostId;
                _tmpPostId = _cursor.getInt(_cursorIndexOfPostId);
                final String _tmpData;
                // A NULL data column comes back from getString as null and is passed to the entity
                // unchanged.
                _tmpData = _cursor.getString(_cursorIndexOfData);
                _item = new VoteOptionEntity(_tmpId,_tmpPostId,_tmpData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<PostEntity> getVotes(List<Integer> postIds) {
        // The query text is built at run time because the number of placeholders depends on the
        // size of the list.
        StringBuilder _builder = StringUtil.newStringBuilder();
        _builder.append("SELECT ");
        _builder.append("*");
        _builder.append(" FROM Post WHERE id IN(");
        final int _inputSize = postIds.size();
        StringUtil.appendPlaceholders(_builder, _inputSize);
        _builder.append(")");
        final String _sql = _builder.toString();
        // Each id needs one bound argument, so a list of 3 ids acquires a query with 3 arguments
        // for "IN(?,?,?)".
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (Integer _item : postIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "title");
            final int _cursorIndexOfType = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndex(_cursor, "timestamp");
            final int _cursorIndexOfImgUrl = CursorUtil.getColumnIndex(_cursor, "img_url");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndex(_cursor, "content");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(_cursor, "flags");
            final List<PostEntity> _result = new ArrayList<PostEntity>(_cursor.getCount());
            // Each row becomes a new PostEntity. Rows follow the database's result order, not the
            // order of postIds, and duplicate ids in the list still yield each matching post once.
            while(_cursor.moveToNext()) {
                final PostEntity _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpTitle;
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                final long _tmpTimestamp;
                // The timestamp is read as a long to keep its full range, while the id and the
                // flags are read as int.
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmpImgUrl;
                _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
                final String _tmpContent;
                _tmpContent = _cursor.getString(_cursorIndexOfContent);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _item = new PostEntity(_tmpId,_tmpTitle,_tmpType,_tmpTimestamp,_tmpImgUrl,_tmpContent,_tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Saves a single post in its own transaction; an existing post with the same id is replaced
     * rather than duplicated.
     */
    @Override
    public void addVote(PostEntity postEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.postInsertionAdapter.insert(postEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
