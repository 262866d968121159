/*
 * Builds the open helper that creates, migrates and checks the SQLite file holding the inbox,
 * purchases and passes tables, and hands out one lazily built DAO per table. On open,
 * RoomOpenHelper compares the identity hash in room_master_table with the hash given here. It runs
 * createAllTables on a new file and onValidateSchema after migrations. onOpen then keeps the
 * database and starts change tracking, so LiveData queries refresh. The CREATE statements, the
 * validation maps, the tracked table list and the DAOs' SQL must all be changed together.
 */
package re.notifica.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import re.notifica.database.dao.InboxItemDao;
import re.notifica.database.dao.InboxItemDao_Impl;
import re.notifica.database.dao.PassDao;
import re.notifica.database.dao.PassDao_Impl;
import re.notifica.database.dao.PurchaseDao;
import re.notifica.database.dao.PurchaseDao_Impl;

/**
 * Room's implementation of NotificareDatabase, found by name when the database is built. A new
 * file gets the version 11 schema; a migrated one must match it column by column (affinity,
 * NOT NULL, key position) and index by index, or opening it fails.
 */
public final class NotificareDatabase_Impl extends NotificareDatabase {
  /**
   * Cached DAO, built on first request. The field is volatile so that the unlocked null check in
   * inboxItemDao sees a fully built instance made on another thread.
   */
  private volatile InboxItemDao _inboxItemDao;

  /**
   * Lazily cached like _inboxItemDao, for the purchases table.
   */
  private volatile PurchaseDao _purchaseDao;

  /**
   * Lazily cached like _inboxItemDao, for the passes table.
   */
  private volatile PassDao _passDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 11 is the schema version. A file at another version goes through the configured migrations
    // before validation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(11) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only the primary key `_id` is NOT NULL; every other column accepts null. Types and
        // nullability here must match the inbox map in onValidateSchema exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `inbox` (`_id` TEXT NOT NULL, `item_id` TEXT, `notification_json` TEXT, `status` INTEGER, `timestamp` INTEGER, `expires` INTEGER, `visible` INTEGER, PRIMARY KEY(`_id`))");
        // This index name must equal the one validated below, because indexes are compared by
        // name.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `item_id_index` ON `inbox` (`item_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `purchases` (`_id` TEXT NOT NULL, `transaction_json` TEXT, `time` INTEGER, `product_id` TEXT, `verified` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `passes` (`serial_number` TEXT NOT NULL, `pass_json` TEXT, `voided` INTEGER, `relevance_date_timestamp` INTEGER, `max_distance` REAL, `grouping_identifier` TEXT, `pass_type` TEXT, `expiration_date_timestamp` INTEGER, `last_updated_timestamp` INTEGER, PRIMARY KEY(`serial_number`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `expiration_date_timestamp_index` ON `passes` (`expiration_date_timestamp`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the two strings passed to RoomOpenHelper. If the stored hash
        // differs on a later open, Room treats it as a schema change without a version bump.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c6879cb6919a146cb45ce3a0e5754bc6')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped. room_master_table stays, and createAllTables
        // rewrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `inbox`");
        _db.execSQL("DROP TABLE IF EXISTS `purchases`");
        _db.execSQL("DROP TABLE IF EXISTS `passes`");
        // Registered callbacks hear of the destructive migration after the drop, in the order they
        // were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened database and starts table change tracking before the user callbacks
        // run, so they see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      /**
       * Runs after the migrations and on files without Room's master table. Indexes are compared
       * by their exact names.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected inbox shape: `_id` is at primary-key position 1 and NOT NULL, the rest are at
        // position 0, with no defaults and no foreign keys. TableInfo.read loads the real table
        // and equals compares the two. The first table that differs is reported with both
        // descriptions, and the open fails.
        final HashMap<String, TableInfo.Column> _columnsInbox = new HashMap<String, TableInfo.Column>(7);
        _columnsInbox.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("item_id", new TableInfo.Column("item_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("notification_json", new TableInfo.Column("notification_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("expires", new TableInfo.Column("expires", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("visible", new TableInfo.Column("visible", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInbox = new HashSet<TableInfo.Index>(1);
        // The expected index is non-unique, on item_id in ascending order.
        _indicesInbox.add(new TableInfo.Index("item_id_index", false, Arrays.asList("item_id"), Arrays.asList("ASC")));
        final TableInfo _infoInbox = new TableInfo("inbox", _columnsInbox, _foreignKeysInbox, _indicesInbox);
        final TableInfo _existingInbox = TableInfo.read(_db, "inbox");
        if (!_infoInbox.equals(_existingInbox)) {
          return new RoomOpenHelper.ValidationResult(false, "inbox(re.notifica.database.entity.InboxItemEntity).\n"
                  + " Expected:\n" + _infoInbox + "\n"
                  + " Found:\n" + _existingInbox);
        }
        // Same check for purchases, which has no index.
        final HashMap<String, TableInfo.Column> _columnsPurchases = new HashMap<String, TableInfo.Column>(5);
        _columnsPurchases.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchases.put("transaction_json", new TableInfo.Column("transaction_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchases.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchases.put("product_id", new TableInfo.Column("product_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchases.put("verified", new TableInfo.Column("verified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPurchases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPurchases = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPurchases = new TableInfo("purchases", _columnsPurchases, _foreignKeysPurchases, _indicesPurchases);
        final TableInfo _existingPurchases = TableInfo.read(_db, "purchases");
        if (!_infoPurchases.equals(_existingPurchases)) {
          return new RoomOpenHelper.ValidationResult(false, "purchases(re.notifica.database.entity.PurchaseEntity).\n"
                  + " Expected:\n" + _infoPurchases + "\n"
                  + " Found:\n" + _existingPurchases);
        }
        final HashMap<String, TableInfo.Column> _columnsPasses = new HashMap<String, TableInfo.Column>(9);
        // serial_number is the key of passes, and max_distance is the only REAL column.
        _columnsPasses.put("serial_number", new TableInfo.Column("serial_number", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasses.put("pass_json", new TableInfo.Column("pass_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasses.put("voided", new TableInfo.Column("voided", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasses.put("relevance_date_timestamp", new TableInfo.Column("relevance_date_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasses.put("max_distance", new TableInfo.Column("max_distance", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasses.put("grouping_identifier", new TableInfo.Column("grouping_identifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasses.put("pass_type", new TableInfo.Column("pass_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasses.put("expiration_date_timestamp", new TableInfo.Column("expiration_date_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasses.put("last_updated_timestamp", new TableInfo.Column("last_updated_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPasses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPasses = new HashSet<TableInfo.Index>(1);
        // The expiration index is expected to be non-unique and ascending.
        _indicesPasses.add(new TableInfo.Index("expiration_date_timestamp_index", false, Arrays.asList("expiration_date_timestamp"), Arrays.asList("ASC")));
        final TableInfo _infoPasses = new TableInfo("passes", _columnsPasses, _foreignKeysPasses, _indicesPasses);
        final TableInfo _existingPasses = TableInfo.read(_db, "passes");
        if (!_infoPasses.equals(_existingPasses)) {
          return new RoomOpenHelper.ValidationResult(false, "passes(re.notifica.database.entity.PassEntity).\n"
                  + " Expected:\n" + _infoPasses + "\n"
                  + " Found:\n" + _existingPasses);
        }
        // Reached only when all three tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c6879cb6919a146cb45ce3a0e5754bc6", "c6879cb6919a146cb45ce3a0e5754bc6");
    // The file name and the SQLite helper factory both come from the Room configuration. A null
    // name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * LiveData queries can only observe the tables named here.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so only the three real tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "inbox","purchases","passes");
  }

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `inbox`");
      _db.execSQL("DELETE FROM `purchases`");
      _db.execSQL("DELETE FROM `passes`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file
      // and VACUUM shrinks it. SQLite rejects VACUUM inside a transaction, so it is skipped when
      // an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converter classes that must be supplied to the database for it. Each
    // list comes from that DAO's getRequiredConverters.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(InboxItemDao.class, InboxItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PurchaseDao.class, PurchaseDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PassDao.class, PassDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public InboxItemDao inboxItemDao() {
    // Double-checked: the volatile read avoids the lock once the DAO exists, and the second check
    // under the lock stops two threads from each building one.
    if (_inboxItemDao != null) {
      return _inboxItemDao;
    } else {
      synchronized(this) {
        if(_inboxItemDao == null) {
          _inboxItemDao = new InboxItemDao_Impl(this);
        }
        return _inboxItemDao;
      }
    }
  }

  @Override
  public PurchaseDao purchaseDao() {
    // Same double-checked lazy creation as inboxItemDao.
    if (_purchaseDao != null) {
      return _purchaseDao;
    } else {
      synchronized(this) {
        if(_purchaseDao == null) {
          _purchaseDao = new PurchaseDao_Impl(this);
        }
        return _purchaseDao;
      }
    }
  }

  @Override
  public PassDao passDao() {
    // Same double-checked lazy creation as inboxItemDao.
    if (_passDao != null) {
      return _passDao;
    } else {
      synchronized(this) {
        if(_passDao == null) {
          _passDao = new PassDao_Impl(this);
        }
        return _passDao;
      }
    }
  }
}
