/*
 * Implements PassDao by mapping PassEntity objects to and from rows of the passes table through
 * Room. The constructor builds four reusable statements on the shared RoomDatabase: an
 * insert-or-replace, a delete keyed on serial_number, an update keyed on serial_number, and a
 * delete of every row. The write methods run these statements inside a transaction and return
 * either the row id or the affected count. Two readers run SELECT * FROM passes and convert each
 * column back, one directly and one as LiveData that reruns whenever the passes table changes.
 * Dates, booleans and JSON cross the boundary through converters and integer encodings, so the
 * binders and readers must stay in step.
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
import re.notifica.database.entity.PassEntity;

public final class PassDao_Impl implements PassDao {
  /**
   * Single database handle shared by every adapter and query in this class; all transactions and
   * cursors go through it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PassEntity> __insertionAdapterOfPassEntity;

  private final EntityDeletionOrUpdateAdapter<PassEntity> __deletionAdapterOfPassEntity;

  private final EntityDeletionOrUpdateAdapter<PassEntity> __updateAdapterOfPassEntity;

  /**
   * Statement reused by deleteAll; each acquire must be paired with a release so the cached
   * statement can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PassDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPassEntity = new EntityInsertionAdapter<PassEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order fixes the bind indexes below, from 1 for serial_number through 9
        // for last_updated_timestamp, so reordering a column means renumbering its bind. OR
        // REPLACE means a row that clashes on a unique constraint is replaced rather than failing
        // the insert.
        return "INSERT OR REPLACE INTO `passes` (`serial_number`,`pass_json`,`voided`,`relevance_date_timestamp`,`max_distance`,`grouping_identifier`,`pass_type`,`expiration_date_timestamp`,`last_updated_timestamp`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassEntity value) {
        // Each nullable field is bound as SQL NULL when absent, since the typed bind calls need a
        // value.
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
        final String _tmp;
        // The JSON object is stored as text via the converter, and a null result is stored as
        // NULL.
        _tmp = JSONObjectConverter.toString(value.getPassJSON());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final Integer _tmp_1;
        // The Boolean is encoded as an integer: true binds 1 and false binds 0. A null voided flag
        // stays NULL so it can be read back as null.
        if (value.getVoided() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getVoided() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        final Long _tmp_2;
        // Dates are stored as the Long the converter returns; the same conversion applies to the
        // expiration and last-updated fields at indexes 8 and 9.
        _tmp_2 = DateConverter.toTimestamp(value.getRelevanceDateTimestamp());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_2);
        }
        if (value.getMaxDistance() == null) {
          stmt.bindNull(5);
        } else {
          // The null check comes first because unboxing a null Double would throw.
          stmt.bindDouble(5, value.getMaxDistance());
        }
        if (value.getGroupingIdentifier() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getGroupingIdentifier());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
        final Long _tmp_3;
        _tmp_3 = DateConverter.toTimestamp(value.getExpirationDateTimestamp());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_3);
        }
        final Long _tmp_4;
        _tmp_4 = DateConverter.toTimestamp(value.getLastUpdatedTimestamp());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_4);
        }
      }
    };
    this.__deletionAdapterOfPassEntity = new EntityDeletionOrUpdateAdapter<PassEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by serial_number, so the other fields of the passed entity do not
        // affect which row is removed.
        return "DELETE FROM `passes` WHERE `serial_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassEntity value) {
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
      }
    };
    this.__updateAdapterOfPassEntity = new EntityDeletionOrUpdateAdapter<PassEntity>(__db) {
      @Override
      public String createQuery() {
        // Sets every column and locates the row by serial_number. OR ABORT means a constraint
        // violation stops the statement with an exception instead of replacing or ignoring rows.
        return "UPDATE OR ABORT `passes` SET `serial_number` = ?,`pass_json` = ?,`voided` = ?,`relevance_date_timestamp` = ?,`max_distance` = ?,`grouping_identifier` = ?,`pass_type` = ?,`expiration_date_timestamp` = ?,`last_updated_timestamp` = ? WHERE `serial_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassEntity value) {
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
        final String _tmp;
        _tmp = JSONObjectConverter.toString(value.getPassJSON());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final Integer _tmp_1;
        if (value.getVoided() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getVoided() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = DateConverter.toTimestamp(value.getRelevanceDateTimestamp());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_2);
        }
        if (value.getMaxDistance() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getMaxDistance());
        }
        if (value.getGroupingIdentifier() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getGroupingIdentifier());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
        final Long _tmp_3;
        _tmp_3 = DateConverter.toTimestamp(value.getExpirationDateTimestamp());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_3);
        }
        final Long _tmp_4;
        _tmp_4 = DateConverter.toTimestamp(value.getLastUpdatedTimestamp());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_4);
        }
        // Index 10 fills the WHERE clause with the same serial number bound at index 1. The row is
        // therefore found by the entity's current serial and that column is rewritten to itself,
        // so a pass's serial number cannot be changed through update.
        if (value.getSerialNumber() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSerialNumber());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row of passes is removed.
        final String _query = "DELETE FROM passes";
        return _query;
      }
    };
  }

  @Override
  public long insert(final PassEntity passEntity) {
    // Room's check that this blocking call is not made while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted or replacing row. The transaction is committed
      // only if this completes; otherwise endTransaction rolls it back.
      long _result = __insertionAdapterOfPassEntity.insertAndReturnId(passEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final PassEntity passEntity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows the DELETE affected, so the result is 0 when no row has
      // this serial number.
      _total +=__deletionAdapterOfPassEntity.handle(passEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final PassEntity passEntity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Count of rows updated, which is 0 when no stored pass has this serial number, so callers
      // can detect a missing row without reading first.
      _total +=__updateAdapterOfPassEntity.handle(passEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it returns to reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted, for example 3 on a table holding three passes and 0
      // when it is already empty.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<PassEntity> getPasses() {
    final String _sql = "SELECT * FROM passes";
    // Takes zero bind arguments. The acquired query object is released in the finally block
    // together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, so the column order of SELECT
      // * does not matter. A missing column throws instead of reading the wrong data.
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfPassJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_json");
      final int _cursorIndexOfVoided = CursorUtil.getColumnIndexOrThrow(_cursor, "voided");
      final int _cursorIndexOfRelevanceDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "relevance_date_timestamp");
      final int _cursorIndexOfMaxDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "max_distance");
      final int _cursorIndexOfGroupingIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "grouping_identifier");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_type");
      final int _cursorIndexOfExpirationDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date_timestamp");
      final int _cursorIndexOfLastUpdatedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated_timestamp");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<PassEntity> _result = new ArrayList<PassEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PassEntity _item;
        _item = new PassEntity();
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        _item.setSerialNumber(_tmpSerialNumber);
        final JSONObject _tmpPassJSON;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPassJSON)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPassJSON);
        }
        // The stored text is turned back into a JSONObject by the converter, which receives null
        // when the column is NULL.
        _tmpPassJSON = JSONObjectConverter.toJSONObject(_tmp);
        _item.setPassJSON(_tmpPassJSON);
        final Boolean _tmpVoided;
        final Integer _tmp_1;
        // NULL is tested first because getInt would return 0 and silently turn a missing flag into
        // false.
        if (_cursor.isNull(_cursorIndexOfVoided)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfVoided);
        }
        if (_tmp_1 == null) {
          _tmpVoided = null;
        } else {
          // Any nonzero integer reads as true: 1 gives true, 0 gives false and 2 would also give
          // true, mirroring the 1/0 binding in the insert adapter.
          _tmpVoided = _tmp_1 != 0;
        }
        _item.setVoided(_tmpVoided);
        final Date _tmpRelevanceDateTimestamp;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRelevanceDateTimestamp)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfRelevanceDateTimestamp);
        }
        // The Long timestamp, or null, is handed to the converter to rebuild the Date; the same
        // pattern restores the expiration and last-updated dates.
        _tmpRelevanceDateTimestamp = DateConverter.toDate(_tmp_2);
        _item.setRelevanceDateTimestamp(_tmpRelevanceDateTimestamp);
        final Double _tmpMaxDistance;
        if (_cursor.isNull(_cursorIndexOfMaxDistance)) {
          _tmpMaxDistance = null;
        } else {
          _tmpMaxDistance = _cursor.getDouble(_cursorIndexOfMaxDistance);
        }
        _item.setMaxDistance(_tmpMaxDistance);
        final String _tmpGroupingIdentifier;
        if (_cursor.isNull(_cursorIndexOfGroupingIdentifier)) {
          _tmpGroupingIdentifier = null;
        } else {
          _tmpGroupingIdentifier = _cursor.getString(_cursorIndexOfGroupingIdentifier);
        }
        _item.setGroupingIdentifier(_tmpGroupingIdentifier);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final Date _tmpExpirationDateTimestamp;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfExpirationDateTimestamp)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfExpirationDateTimestamp);
        }
        _tmpExpirationDateTimestamp = DateConverter.toDate(_tmp_3);
        _item.setExpirationDateTimestamp(_tmpExpirationDateTimestamp);
        final Date _tmpLastUpdatedTimestamp;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfLastUpdatedTimestamp)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfLastUpdatedTimestamp);
        }
        _tmpLastUpdatedTimestamp = DateConverter.toDate(_tmp_4);
        _item.setLastUpdatedTimestamp(_tmpLastUpdatedTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the query released even if a column lookup or conversion throws.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<PassEntity>> getLivePasses() {
    final String _sql = "SELECT * FROM passes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches the passes table through the invalidation tracker and reruns call()
    // whenever that table is modified while it has active observers. The false argument means the
    // query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"passes"}, false, new Callable<List<PassEntity>>() {
      @Override
      public List<PassEntity> call() throws Exception {
        // Each rerun opens a fresh cursor over the same statement, so the statement must outlive a
        // single call; only the cursor is closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
          final int _cursorIndexOfPassJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_json");
          final int _cursorIndexOfVoided = CursorUtil.getColumnIndexOrThrow(_cursor, "voided");
          final int _cursorIndexOfRelevanceDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "relevance_date_timestamp");
          final int _cursorIndexOfMaxDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "max_distance");
          final int _cursorIndexOfGroupingIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "grouping_identifier");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_type");
          final int _cursorIndexOfExpirationDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date_timestamp");
          final int _cursorIndexOfLastUpdatedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated_timestamp");
          // The row mapping matches getPasses column for column, so a change to one reader must be
          // made in both.
          final List<PassEntity> _result = new ArrayList<PassEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PassEntity _item;
            _item = new PassEntity();
            final String _tmpSerialNumber;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerialNumber = null;
            } else {
              _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            _item.setSerialNumber(_tmpSerialNumber);
            final JSONObject _tmpPassJSON;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfPassJSON)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfPassJSON);
            }
            _tmpPassJSON = JSONObjectConverter.toJSONObject(_tmp);
            _item.setPassJSON(_tmpPassJSON);
            final Boolean _tmpVoided;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfVoided)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfVoided);
            }
            if (_tmp_1 == null) {
              _tmpVoided = null;
            } else {
              _tmpVoided = _tmp_1 != 0;
            }
            _item.setVoided(_tmpVoided);
            final Date _tmpRelevanceDateTimestamp;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfRelevanceDateTimestamp)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfRelevanceDateTimestamp);
            }
            _tmpRelevanceDateTimestamp = DateConverter.toDate(_tmp_2);
            _item.setRelevanceDateTimestamp(_tmpRelevanceDateTimestamp);
            final Double _tmpMaxDistance;
            if (_cursor.isNull(_cursorIndexOfMaxDistance)) {
              _tmpMaxDistance = null;
            } else {
              _tmpMaxDistance = _cursor.getDouble(_cursorIndexOfMaxDistance);
            }
            _item.setMaxDistance(_tmpMaxDistance);
            final String _tmpGroupingIdentifier;
            if (_cursor.isNull(_cursorIndexOfGroupingIdentifier)) {
              _tmpGroupingIdentifier = null;
            } else {
              _tmpGroupingIdentifier = _cursor.getString(_cursorIndexOfGroupingIdentifier);
            }
            _item.setGroupingIdentifier(_tmpGroupingIdentifier);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item.setType(_tmpType);
            final Date _tmpExpirationDateTimestamp;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfExpirationDateTimestamp)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfExpirationDateTimestamp);
            }
            _tmpExpirationDateTimestamp = DateConverter.toDate(_tmp_3);
            _item.setExpirationDateTimestamp(_tmpExpirationDateTimestamp);
            final Date _tmpLastUpdatedTimestamp;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLastUpdatedTimestamp)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfLastUpdatedTimestamp);
            }
            _tmpLastUpdatedTimestamp = DateConverter.toDate(_tmp_4);
            _item.setLastUpdatedTimestamp(_tmpLastUpdatedTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is released only when this callable is garbage collected, because the
        // LiveData can rerun it any number of times before then.
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list: no converter instances need to be supplied to this DAO, as the date and
   * JSON converters are called through static methods.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
