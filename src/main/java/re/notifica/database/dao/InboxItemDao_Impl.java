/*
 * Maps InboxItemEntity objects to and from rows of the `inbox` table. Writes use statement
 * adapters that bind seven columns in a fixed order: JSON becomes text through
 * JSONObjectConverter, dates become epoch milliseconds through DateConverter, Booleans become 1 or
 * 0, and null stays SQL NULL. Each write runs in its own transaction on the shared RoomDatabase,
 * and reads rebuild one entity per cursor row by the reverse mapping. getLiveInboxItems hands the
 * same read to Room's invalidation tracker, which reruns it when the inbox table changes.
 */
package re.notifica.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import re.notifica.database.converter.DateConverter;
import re.notifica.database.converter.JSONObjectConverter;
import re.notifica.database.entity.InboxItemEntity;

/**
 * Room DAO for the `inbox` table, where `_id` (the inbox item id) is the key that insert, update
 * and delete match on.
 */
public final class InboxItemDao_Impl implements InboxItemDao {
  /**
   * The database shared with the other DAOs; every transaction here begins and ends on it.
   */
  private final RoomDatabase __db;

  /**
   * The insert uses OR REPLACE, so inserting an `_id` that already exists overwrites that row
   * instead of failing.
   */
  private final EntityInsertionAdapter<InboxItemEntity> __insertionAdapterOfInboxItemEntity;

  /**
   * Deletes match on `_id` only; the entity's other fields are ignored.
   */
  private final EntityDeletionOrUpdateAdapter<InboxItemEntity> __deletionAdapterOfInboxItemEntity;

  /**
   * Updates are keyed by the entity's `_id`. OR ABORT makes a constraint failure undo the
   * statement and throw.
   */
  private final EntityDeletionOrUpdateAdapter<InboxItemEntity> __updateAdapterOfInboxItemEntity;

  /**
   * Reusable statement for deleteAll, acquired and released around each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public InboxItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInboxItemEntity = new EntityInsertionAdapter<InboxItemEntity>(__db) {
      @Override
      public String createQuery() {
        // bind must fill the seven placeholders in this column order, from 1 for `_id` to 7 for
        // `visible`.
        return "INSERT OR REPLACE INTO `inbox` (`_id`,`item_id`,`notification_json`,`status`,`timestamp`,`expires`,`visible`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InboxItemEntity value) {
        // A null id is bound as NULL. Because `_id` is NOT NULL and has no default, SQLite rejects
        // such a row.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getItemId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getItemId());
        }
        final String _tmp;
        _tmp = JSONObjectConverter.toString(value.getNotificationJSON());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final Integer _tmp_1;
        // status is stored as 1 for true, 0 for false and NULL when unset.
        if (value.getStatus() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getStatus() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        final Long _tmp_2;
        // Dates are bound as epoch milliseconds; for example, a Date at 1500 ms binds 1500.
        _tmp_2 = DateConverter.toTimestamp(value.getTimestamp());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = DateConverter.toTimestamp(value.getExpires());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_3);
        }
        final Integer _tmp_4;
        if (value.getVisible() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getVisible() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_4);
        }
      }
    };
    this.__deletionAdapterOfInboxItemEntity = new EntityDeletionOrUpdateAdapter<InboxItemEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `inbox` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InboxItemEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfInboxItemEntity = new EntityDeletionOrUpdateAdapter<InboxItemEntity>(__db) {
      @Override
      public String createQuery() {
        // All seven columns are rewritten, `_id` included, and placeholder 8 is the `_id` to match
        // on. Both come from the same getter, so update never changes a row's key.
        return "UPDATE OR ABORT `inbox` SET `_id` = ?,`item_id` = ?,`notification_json` = ?,`status` = ?,`timestamp` = ?,`expires` = ?,`visible` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InboxItemEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getItemId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getItemId());
        }
        final String _tmp;
        _tmp = JSONObjectConverter.toString(value.getNotificationJSON());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final Integer _tmp_1;
        if (value.getStatus() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getStatus() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = DateConverter.toTimestamp(value.getTimestamp());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = DateConverter.toTimestamp(value.getExpires());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_3);
        }
        final Integer _tmp_4;
        if (value.getVisible() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getVisible() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_4);
        }
        // The WHERE key is bound last, to match placeholder 8.
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every inbox row is removed.
        final String _query = "DELETE FROM inbox";
        return _query;
      }
    };
  }

  @Override
  public long insert(final InboxItemEntity inboxItemEntity) {
    // Throws when called inside a suspending transaction, where this blocking transaction API is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns SQLite's row id for the written row, not the `_id` text key.
      long _result = __insertionAdapterOfInboxItemEntity.insertAndReturnId(inboxItemEntity);
      // Success is marked before returning, so endTransaction in the finally commits. An exception
      // skips this line, and the transaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final InboxItemEntity inboxItemEntity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed: 0 when no row has this `_id`, otherwise 1.
      _total +=__updateAdapterOfInboxItemEntity.handle(inboxItemEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final InboxItemEntity inboxItemEntity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns 0 when the id was not stored.
      _total +=__deletionAdapterOfInboxItemEntity.handle(inboxItemEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and released in the finally after it
    // ends, so the next caller can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns how many rows were deleted, which is 0 on an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<InboxItemEntity> getInboxItems() {
    // The query has no ORDER BY, so rows come back in no declared order.
    final String _sql = "SELECT * FROM inbox";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs without a cancellation signal and without copying the result into a memory cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfNotificationJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_json");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
      final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
      // Sized to the row count. An empty table gives an empty list, never null.
      final List<InboxItemEntity> _result = new ArrayList<InboxItemEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final InboxItemEntity _item;
        _item = new InboxItemEntity();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        _item.setItemId(_tmpItemId);
        final JSONObject _tmpNotificationJSON;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfNotificationJSON)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfNotificationJSON);
        }
        // Text that fails to parse gives a null JSON object instead of failing the read.
        _tmpNotificationJSON = JSONObjectConverter.toJSONObject(_tmp);
        _item.setNotificationJSON(_tmpNotificationJSON);
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        // The isNull check keeps an unset status null, because getInt would read NULL as 0 and so
        // as false.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_1 == null) {
          _tmpStatus = null;
        } else {
          // Any non-zero value reads as true; for example, both 1 and 2 give true.
          _tmpStatus = _tmp_1 != 0;
        }
        _item.setStatus(_tmpStatus);
        final Date _tmpTimestamp;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // Epoch milliseconds become a Date again, and NULL stays null.
        _tmpTimestamp = DateConverter.toDate(_tmp_2);
        _item.setTimestamp(_tmpTimestamp);
        final Date _tmpExpires;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfExpires)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfExpires);
        }
        _tmpExpires = DateConverter.toDate(_tmp_3);
        _item.setExpires(_tmpExpires);
        final Boolean _tmpVisible;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfVisible)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfVisible);
        }
        if (_tmp_4 == null) {
          _tmpVisible = null;
        } else {
          _tmpVisible = _tmp_4 != 0;
        }
        _item.setVisible(_tmpVisible);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the query object are released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<InboxItemEntity>> getLiveInboxItems() {
    final String _sql = "SELECT * FROM inbox";
    // The statement is acquired once and reused on every rerun. It is released only when the
    // callable is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes only the inbox table. false means the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"inbox"}, false, new Callable<List<InboxItemEntity>>() {
      @Override
      public List<InboxItemEntity> call() throws Exception {
        // Maps rows exactly as getInboxItems does, and runs again on every invalidation of the
        // inbox table.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
          final int _cursorIndexOfNotificationJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_json");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
          final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
          final List<InboxItemEntity> _result = new ArrayList<InboxItemEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InboxItemEntity _item;
            _item = new InboxItemEntity();
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final String _tmpItemId;
            if (_cursor.isNull(_cursorIndexOfItemId)) {
              _tmpItemId = null;
            } else {
              _tmpItemId = _cursor.getString(_cursorIndexOfItemId);
            }
            _item.setItemId(_tmpItemId);
            final JSONObject _tmpNotificationJSON;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfNotificationJSON)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfNotificationJSON);
            }
            _tmpNotificationJSON = JSONObjectConverter.toJSONObject(_tmp);
            _item.setNotificationJSON(_tmpNotificationJSON);
            final Boolean _tmpStatus;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
            }
            if (_tmp_1 == null) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _tmp_1 != 0;
            }
            _item.setStatus(_tmpStatus);
            final Date _tmpTimestamp;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            _tmpTimestamp = DateConverter.toDate(_tmp_2);
            _item.setTimestamp(_tmpTimestamp);
            final Date _tmpExpires;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfExpires)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfExpires);
            }
            _tmpExpires = DateConverter.toDate(_tmp_3);
            _item.setExpires(_tmpExpires);
            final Boolean _tmpVisible;
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfVisible)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfVisible);
            }
            if (_tmp_4 == null) {
              _tmpVisible = null;
            } else {
              _tmpVisible = _tmp_4 != 0;
            }
            _item.setVisible(_tmpVisible);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement must remain for later reruns.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement goes back to the pool only when the garbage collector finalizes this
        // callable.
        _statement.release();
      }
    });
  }

  /**
   * Empty because the converters used here are called as static methods, so nothing has to be
   * supplied to the database.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
