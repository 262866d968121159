/*
 * Maps PurchaseEntity objects to and from rows of the purchases table through Room. The
 * constructor builds one prepared-statement adapter for each write (insert, delete by key,
 * full-row update, clear-all), and each write method runs its adapter inside its own transaction.
 * Both readers use the same SELECT and the same column-to-field copy. That copy turns NULL columns
 * into null fields and passes the transaction JSON and the time through the shared converters. The
 * plain reader runs once on the caller's thread, while the LiveData reader reruns its query
 * whenever Room reports a change to purchases.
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
import re.notifica.database.entity.PurchaseEntity;

/**
 * Room DAO for the `purchases` table, where `_id` is the key that insert, update and delete match
 * on.
 */
public final class PurchaseDao_Impl implements PurchaseDao {
  /**
   * Database that every statement and transaction here runs on; set once in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Binds all five columns; because the SQL is INSERT OR REPLACE, inserting an entity whose _id
   * already exists replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<PurchaseEntity> __insertionAdapterOfPurchaseEntity;

  /**
   * Matches on _id only, so the other fields of the entity passed in play no part in which row is
   * removed.
   */
  private final EntityDeletionOrUpdateAdapter<PurchaseEntity> __deletionAdapterOfPurchaseEntity;

  /**
   * Rewrites every column of the row whose _id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<PurchaseEntity> __updateAdapterOfPurchaseEntity;

  /**
   * Kept as a shared statement so deleteAll can acquire and release it instead of compiling a new
   * one on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PurchaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchaseEntity = new EntityInsertionAdapter<PurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder positions 1 to 5 follow this column list, so bind must use the same order;
        // adding a column means changing both.
        return "INSERT OR REPLACE INTO `purchases` (`_id`,`transaction_json`,`time`,`product_id`,`verified`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseEntity value) {
        // Each nullable field is bound as NULL explicitly when it is null, instead of being passed
        // to bindString or bindLong.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final String _tmp;
        // The JSON object is written as text produced by JSONObjectConverter; a null result is
        // written as NULL.
        _tmp = JSONObjectConverter.toString(value.getTransactionJSON());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final Long _tmp_1;
        // Time is written as an integer from DateConverter, and getPurchases turns it back into a
        // Date with DateConverter.toDate.
        _tmp_1 = DateConverter.toTimestamp(value.getTime());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        if (value.getProductId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProductId());
        }
        final Integer _tmp_2;
        // Boolean to SQLite integer: true is stored as 1, false as 0, and null as NULL, so the
        // column keeps three distinct states.
        if (value.getVerified() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getVerified() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
      }
    };
    this.__deletionAdapterOfPurchaseEntity = new EntityDeletionOrUpdateAdapter<PurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `purchases` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseEntity value) {
        // A null id binds NULL, and since `_id = NULL` is never true in SQL, deleting such an
        // entity removes nothing and returns 0.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfPurchaseEntity = new EntityDeletionOrUpdateAdapter<PurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT: if the new values break a constraint, the statement throws,
        // setTransactionSuccessful is never reached and the write is rolled back.
        return "UPDATE OR ABORT `purchases` SET `_id` = ?,`transaction_json` = ?,`time` = ?,`product_id` = ?,`verified` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final String _tmp;
        _tmp = JSONObjectConverter.toString(value.getTransactionJSON());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.toTimestamp(value.getTime());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        if (value.getProductId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProductId());
        }
        final Integer _tmp_2;
        if (value.getVerified() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getVerified() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        // Placeholder 6 is the WHERE key and repeats the id from placeholder 1, so a row is found
        // and rewritten under the same id; an entity whose id is not stored matches no row.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of purchases is removed.
        final String _query = "DELETE FROM purchases";
        return _query;
      }
    };
  }

  /**
   * Returns the SQLite rowid of the written row; _id is a text key, so this number is the table's
   * internal rowid, not _id.
   */
  @Override
  public long insert(final PurchaseEntity purchaseEntity) {
    // Stops at once if called inside a suspending transaction, which these blocking methods do not
    // support; every method here makes this check first.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPurchaseEntity.insertAndReturnId(purchaseEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction in finally commits only if setTransactionSuccessful was reached; if the
      // adapter threw, the write is rolled back and the exception propagates.
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows removed, which is 0 or 1 because _id is the primary key.
   */
  @Override
  public int delete(final PurchaseEntity purchaseEntity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfPurchaseEntity.handle(purchaseEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes all the given purchases in one transaction and returns how many rows were removed.
   */
  @Override
  public int deletePurchases(final List<PurchaseEntity> purchaseEntities) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Runs the delete once for each entity and adds up the counts; a list holding the same
      // stored purchase twice returns 1, since the second delete finds no row.
      _total +=__deletionAdapterOfPurchaseEntity.handleMultiple(purchaseEntities);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns 1 when a row with the entity's id exists and 0 otherwise.
   */
  @Override
  public int update(final PurchaseEntity purchaseEntity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfPurchaseEntity.handle(purchaseEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released only after it ends, so the shared statement is
    // not handed out again while still in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted; an empty table gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Reads every row once on the calling thread, in the order SQLite returns them since the query
   * has no ORDER BY; an empty table gives an empty list.
   */
  @Override
  public List<PurchaseEntity> getPurchases() {
    final String _sql = "SELECT * FROM purchases";
    // Borrows a pooled query object with zero bind arguments; the finally block returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // instead of filling the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTransactionJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_json");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
      final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
      // Sized to the row count so the list does not grow while it fills.
      final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PurchaseEntity _item;
        _item = new PurchaseEntity();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final JSONObject _tmpTransactionJSON;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTransactionJSON)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTransactionJSON);
        }
        _tmpTransactionJSON = JSONObjectConverter.toJSONObject(_tmp);
        _item.setTransactionJSON(_tmpTransactionJSON);
        final Date _tmpTime;
        final Long _tmp_1;
        // Each column is checked with isNull before it is read, so a NULL column becomes a null
        // field rather than a default such as 0.
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfTime);
        }
        _tmpTime = DateConverter.toDate(_tmp_1);
        _item.setTime(_tmpTime);
        final String _tmpProductId;
        if (_cursor.isNull(_cursorIndexOfProductId)) {
          _tmpProductId = null;
        } else {
          _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        }
        _item.setProductId(_tmpProductId);
        final Boolean _tmpVerified;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVerified)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfVerified);
        }
        if (_tmp_2 == null) {
          _tmpVerified = null;
        } else {
          // Any nonzero integer reads as true, so a stored 2 also gives true; NULL stays null.
          _tmpVerified = _tmp_2 != 0;
        }
        _item.setVerified(_tmpVerified);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both released even if a converter or a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The returned LiveData runs the query while it is observed and runs it again each time the
   * invalidation tracker records a write to purchases.
   */
  @Override
  public LiveData<List<PurchaseEntity>> getLivePurchases() {
    final String _sql = "SELECT * FROM purchases";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list decides which writes trigger a rerun, and false means the query is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"purchases"}, false, new Callable<List<PurchaseEntity>>() {
      @Override
      public List<PurchaseEntity> call() throws Exception {
        // The same _statement is used for every rerun, so only the cursor is closed after each
        // call.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfTransactionJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_json");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PurchaseEntity _item;
            _item = new PurchaseEntity();
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final JSONObject _tmpTransactionJSON;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfTransactionJSON)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfTransactionJSON);
            }
            _tmpTransactionJSON = JSONObjectConverter.toJSONObject(_tmp);
            _item.setTransactionJSON(_tmpTransactionJSON);
            final Date _tmpTime;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfTime);
            }
            _tmpTime = DateConverter.toDate(_tmp_1);
            _item.setTime(_tmpTime);
            final String _tmpProductId;
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmpProductId = null;
            } else {
              _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            }
            _item.setProductId(_tmpProductId);
            final Boolean _tmpVerified;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfVerified)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfVerified);
            }
            if (_tmp_2 == null) {
              _tmpVerified = null;
            } else {
              _tmpVerified = _tmp_2 != 0;
            }
            _item.setVerified(_tmpVerified);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this Callable is garbage-collected, because
        // the LiveData may run the query again at any time before then.
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list: no type converters have to be supplied when the database is built,
   * since DateConverter and JSONObjectConverter are called statically.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
