/*
 * Defines the app's Room database over three tables (inbox items, purchases and passes), hands out
 * one shared instance per process, and carries the SQL that upgrades older on-disk schemas step by
 * step to the current version. The database is built lazily by getInstance through buildDatabase,
 * which registers every Migration so Room can chain them from whatever version the file holds up
 * to 11. The SQL strings are built once from the column-name constants, so each table and column
 * name lives in one place. Each migration runs against the same SupportSQLiteDatabase that Room is
 * opening, in ascending version order.
 */
package re.notifica.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import re.notifica.database.dao.InboxItemDao;
import re.notifica.database.dao.PassDao;
import re.notifica.database.dao.PurchaseDao;
import re.notifica.database.entity.InboxItemEntity;
import re.notifica.database.entity.PassEntity;
import re.notifica.database.entity.PurchaseEntity;
import re.notifica.util.Log;

/**
 * The version here must equal the end version of the last migration registered in buildDatabase;
 * raising it without adding a matching Migration leaves Room with no upgrade path, and opening an
 * older file then fails instead of upgrading.
 */
@Database(
        entities = {
                InboxItemEntity.class,
                PurchaseEntity.class,
                PassEntity.class
        },
        version = 11, exportSchema = false)
public abstract class NotificareDatabase extends RoomDatabase {
    // Log tag shared by every migration's progress and warning messages.
    private static final String TAG = "NotificareDatabase";

    // name of notificare database
    public static final String DEFAULT_DATABASE_NAME = "notificare.db";

    @VisibleForTesting
    public static final String INBOX_TABLE_NAME = "inbox";
    @VisibleForTesting
    public static final String INBOX_NOTIFICATION_COLUMN_NAME = "notification_json";
    @VisibleForTesting
    public static final String INBOX_STATUS_COLUMN_NAME = "status";
    @VisibleForTesting
    public static final String INBOX_TIMESTAMP_COLUMN_NAME = "timestamp";
    @VisibleForTesting
    public static final String INBOX_ITEM_ID_COLUMN_NAME = "item_id";
    // Temporary name used only during the 9→10 rebuild; the table exists between its create and
    // its rename back to INBOX_TABLE_NAME.
    @VisibleForTesting
    public static final String INBOX_TABLE_COPY_NAME = "inbox_copy";
    // SQLite index names share one namespace per database, so this name can exist on only one
    // table at a time.
    @VisibleForTesting
    public static final String INBOX_ITEM_ID_INDEX_NAME = "item_id_index";
    @VisibleForTesting
    public static final String INBOX_ITEM_EXPIRES_COLUMN_NAME = "expires";
    @VisibleForTesting
    public static final String INBOX_ITEM_VISIBLE_COLUMN_NAME = "visible";

    @VisibleForTesting
    public static final String PURCHASES_TABLE_NAME = "purchases";
    @VisibleForTesting
    public static final String PURCHASES_TIME_COLUMN_NAME = "time";
    @VisibleForTesting
    public static final String PURCHASES_TRANSACTION_COLUMN_NAME = "transaction_json";
    @VisibleForTesting
    public static final String PURCHASES_PRODUCT_ID_COLUMN_NAME = "product_id";
    @VisibleForTesting
    public static final String PURCHASES_VERIFIED_COLUMN_NAME = "verified";
    // Temporary table used only while the 9→10 migration rebuilds purchases.
    @VisibleForTesting
    public static final String PURCHASES_TABLE_COPY_NAME = "purchases_copy";

    @VisibleForTesting
    public static final String PASSES_TABLE_NAME = "passes";
    @VisibleForTesting
    public static final String PASSES_PASS_JSON_COLUMN_NAME = "pass_json";
    @VisibleForTesting
    public static final String PASSES_SERIAL_NUMBER_COLUMN_NAME = "serial_number";
    @VisibleForTesting
    public static final String PASSES_VOIDED_COLUMN_NAME = "voided";
    @VisibleForTesting
    public static final String PASSES_RELEVANCE_DATE_TIMESTAMP_COLUMN_NAME = "relevance_date_timestamp";
    @VisibleForTesting
    public static final String PASSES_MAX_DISTANCE_COLUMN_NAME = "max_distance";
    @VisibleForTesting
    public static final String PASSES_GROUPING_IDENTIFIER_COLUMN_NAME = "grouping_identifier";
    @VisibleForTesting
    public static final String PASSES_SERIAL_NUMBER_INDEX_NAME = "serial_number_index";
    @VisibleForTesting
    public static final String PASSES_TYPE_COLUMN_NAME = "pass_type";
    @VisibleForTesting
    public static final String PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME = "expiration_date_timestamp";
    @VisibleForTesting
    public static final String PASSES_LAST_UPDATED_TIMESTAMP_COLUMN_NAME = "last_updated_timestamp";
    @VisibleForTesting
    public static final String PASSES_EXPIRATION_DATE_TIMESTAMP_INDEX_NAME = "expiration_date_timestamp_index";
    // Temporary table used only while the 9→10 migration rebuilds passes.
    @VisibleForTesting
    public static final String PASSES_TABLE_COPY_NAME = "passes_copy";
    // Pass location and beacon tables are referenced only so the 8→9 migration can drop them.
    @VisibleForTesting
    public static final String PASS_LOCATIONS_TABLE_NAME = "pass_locations";
    @VisibleForTesting
    public static final String PASS_BEACONS_TABLE_NAME = "pass_beacons";

    // Database instance
    private static volatile NotificareDatabase sInstance;

    // Uses the default file name; see the two-argument overload for how the shared instance is
    // chosen.
    public static NotificareDatabase getInstance(Context context) {
        return getInstance(context, DEFAULT_DATABASE_NAME);
    }

    // Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
    // second check inside the lock stops two threads that both saw null from building two
    // databases. The name only matters on the first call; afterwards the existing instance is
    // returned whatever name is passed.
    public static NotificareDatabase getInstance(Context context, String databaseName) {
        if (sInstance == null) {
            synchronized (NotificareDatabase.class) {
                if (sInstance == null) {
                    // The application context is stored rather than the caller's, so the
                    // long-lived instance never holds on to an activity or service context.
                    sInstance = buildDatabase(context.getApplicationContext(), databaseName);
                }
            }
        }
        // The field is volatile, so a thread that reads it here sees a fully built database.
        return sInstance;
    }

    // Room picks the migrations to run from the file's stored version. For example, a file at
    // version 7 runs 7→8, 8→9, 9→10 and 10→11 in that order. No destructive fallback is
    // configured, so a version with no path to 11 makes the open fail.
    private static NotificareDatabase buildDatabase(Context context, String databaseName) {
        return Room.databaseBuilder(context, NotificareDatabase.class, databaseName)
                .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11
                )
                .build();
    }

    private final MutableLiveData<Boolean> mIsDatabaseCreated = new MutableLiveData<>();

    // ----- DAO Interfaces -----
    public abstract InboxItemDao inboxItemDao();

    // Room generates the implementations of these DAO accessors. Each DAO works on the tables the
    // migrations below shape.
    public abstract PurchaseDao purchaseDao();

    public abstract PassDao passDao();
    // ----- END DAO Interfaces -----

    private static final String INBOX_TABLE_CREATE_COPY =
            String.format(
                    "CREATE TABLE %s (%s TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER)",
                    INBOX_TABLE_COPY_NAME,
                    BaseColumns._ID,
                    INBOX_ITEM_ID_COLUMN_NAME,
                    INBOX_NOTIFICATION_COLUMN_NAME,
                    INBOX_STATUS_COLUMN_NAME,
                    INBOX_TIMESTAMP_COLUMN_NAME
            );

    // SQLite cannot change a column's type or constraints in place, so tables are rebuilt by
    // create copy, copy rows, drop, then rename. The columns are listed by name because the old
    // table has item_id last, added by 3→4, while the copy has it second.
    private static final String INBOX_TABLE_COPY_CONTENT =
            String.format(
                    "INSERT INTO %s SELECT %s, %s, %s, %s, %s FROM %s",
                    INBOX_TABLE_COPY_NAME,
                    BaseColumns._ID,
                    INBOX_ITEM_ID_COLUMN_NAME,
                    INBOX_NOTIFICATION_COLUMN_NAME,
                    INBOX_STATUS_COLUMN_NAME,
                    INBOX_TIMESTAMP_COLUMN_NAME,
                    INBOX_TABLE_NAME
            );

    // Used after the inbox rows have been copied into the copy table; dropping the table also
    // drops item_id_index, which is why that index is recreated later.
    private static final String INBOX_TABLE_DROP =
            String.format(
                    "DROP TABLE %s",
                    INBOX_TABLE_NAME
            );

    // Gives the copy the original name, so DAOs and later migrations keep addressing the inbox
    // table.
    private static final String INBOX_TABLE_RENAME_COPY =
            String.format(
                    "ALTER TABLE %s RENAME TO %s",
                    INBOX_TABLE_COPY_NAME,
                    INBOX_TABLE_NAME
            );

    // Used by 2→3. Rows that already exist get NULL in the new column.
    private static final String INBOX_TABLE_ADD_TIMESTAMP =
            String.format(
                    "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    INBOX_TABLE_NAME,
                    INBOX_TIMESTAMP_COLUMN_NAME
            );

    // Used by 3→4. ADD COLUMN appends the column last, so older inbox tables have item_id after
    // timestamp.
    private static final String INBOX_TABLE_ADD_INBOX_ITEM_ID =
            String.format(
                    "ALTER TABLE %s ADD COLUMN %s TEXT",
                    INBOX_TABLE_NAME,
                    INBOX_ITEM_ID_COLUMN_NAME
            );

    // Used by 3→4 and again by 9→10, after the rebuilt table has taken the inbox name.
    private static final String INBOX_TABLE_ADD_INDEX_INBOX_ITEM_ID =
            String.format(
                    "CREATE INDEX %s ON %s (%s)",
                    INBOX_ITEM_ID_INDEX_NAME,
                    INBOX_TABLE_NAME,
                    INBOX_ITEM_ID_COLUMN_NAME
            );

    // Used by 10→11. Existing inbox rows get NULL for expires until they are written again.
    private static final String INBOX_TABLE_ADD_INBOX_ITEM_EXPIRES =
            String.format(
                    "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    INBOX_TABLE_NAME,
                    INBOX_ITEM_EXPIRES_COLUMN_NAME
            );

    // Used by 10→11. Existing rows get NULL here too, not a default value.
    private static final String INBOX_TABLE_ADD_INBOX_ITEM_VISIBLE =
            String.format(
                    "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    INBOX_TABLE_NAME,
                    INBOX_ITEM_VISIBLE_COLUMN_NAME
            );

    // Created by 1→2; this is the layout the 9→10 rebuild converts from.
    private static final String PURCHASES_TABLE_CREATE =
            String.format(
                    "CREATE TABLE %s (%s TEXT PRIMARY KEY ON CONFLICT REPLACE, %s BLOB, %s TEXT, %s INTEGER, %s BOOLEAN)",
                    PURCHASES_TABLE_NAME,
                    BaseColumns._ID,
                    PURCHASES_TRANSACTION_COLUMN_NAME,
                    PURCHASES_TIME_COLUMN_NAME,
                    PURCHASES_PRODUCT_ID_COLUMN_NAME,
                    PURCHASES_VERIFIED_COLUMN_NAME
            );

    // Same column order as PURCHASES_TABLE_CREATE, but _id becomes NOT NULL and the types of
    // transaction_json, time, product_id and verified change. SQLite converts a copied value to
    // the new column's affinity where it can.
    private static final String PURCHASES_TABLE_CREATE_COPY =
            String.format(
                    "CREATE TABLE %s (%s TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER)",
                    PURCHASES_TABLE_COPY_NAME,
                    BaseColumns._ID,
                    PURCHASES_TRANSACTION_COLUMN_NAME,
                    PURCHASES_TIME_COLUMN_NAME,
                    PURCHASES_PRODUCT_ID_COLUMN_NAME,
                    PURCHASES_VERIFIED_COLUMN_NAME
            );

    // SELECT * copies by position, so it relies on the copy declaring its columns in the same
    // order as the old purchases table, which it does: _id, transaction_json, time, product_id,
    // verified.
    private static final String PURCHASES_TABLE_COPY_CONTENT =
            String.format(
                    "INSERT INTO %s SELECT * FROM %s",
                    PURCHASES_TABLE_COPY_NAME,
                    PURCHASES_TABLE_NAME
            );

    // Runs only after the purchase rows are in the copy, so no rows are lost when the table is
    // replaced.
    private static final String PURCHASES_TABLE_DROP =
            String.format(
                    "DROP TABLE %s",
                    PURCHASES_TABLE_NAME
            );

    // Gives the rebuilt copy the purchases name.
    private static final String PURCHASES_TABLE_RENAME_COPY =
            String.format(
                    "ALTER TABLE %s RENAME TO %s",
                    PURCHASES_TABLE_COPY_NAME,
                    PURCHASES_TABLE_NAME
            );

    // Created by 4→5 with an autoincrement _id and the pass_type, expiration and last-updated
    // columns already present. A database that reached version 5 this way already has those
    // columns, so the ADD COLUMN steps in later migrations fail on it and are caught.
    private static final String PASSES_TABLE_CREATE =
            String.format(
                    "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT NOT NULL UNIQUE, %s BOOLEAN, %s INTEGER, %s REAL, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER)",
                    PASSES_TABLE_NAME,
                    BaseColumns._ID,
                    PASSES_PASS_JSON_COLUMN_NAME,
                    PASSES_SERIAL_NUMBER_COLUMN_NAME,
                    PASSES_VOIDED_COLUMN_NAME,
                    PASSES_RELEVANCE_DATE_TIMESTAMP_COLUMN_NAME,
                    PASSES_MAX_DISTANCE_COLUMN_NAME,
                    PASSES_GROUPING_IDENTIFIER_COLUMN_NAME,
                    PASSES_TYPE_COLUMN_NAME,
                    PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME,
                    PASSES_LAST_UPDATED_TIMESTAMP_COLUMN_NAME
            );

    // The rebuilt passes table drops _id and makes serial_number the primary key; with ON CONFLICT
    // REPLACE, inserting an existing serial number replaces that row.
    private static final String PASSES_TABLE_CREATE_COPY =
            String.format(
                    "CREATE TABLE %s (%s TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE, %s TEXT, %s INTEGER, %s INTEGER, %s REAL, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER)",
                    PASSES_TABLE_COPY_NAME,
                    PASSES_SERIAL_NUMBER_COLUMN_NAME,
                    PASSES_PASS_JSON_COLUMN_NAME,
                    PASSES_VOIDED_COLUMN_NAME,
                    PASSES_RELEVANCE_DATE_TIMESTAMP_COLUMN_NAME,
                    PASSES_MAX_DISTANCE_COLUMN_NAME,
                    PASSES_GROUPING_IDENTIFIER_COLUMN_NAME,
                    PASSES_TYPE_COLUMN_NAME,
                    PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME,
                    PASSES_LAST_UPDATED_TIMESTAMP_COLUMN_NAME
            );

    // Columns are named explicitly because the old table starts with _id, which the copy no longer
    // has. Serial numbers were UNIQUE and NOT NULL in the old table, so the copied rows cannot
    // clash on the new key.
    private static final String PASSES_TABLE_COPY_CONTENT =
            String.format(
                    "INSERT INTO %s SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s",
                    PASSES_TABLE_COPY_NAME,
                    PASSES_SERIAL_NUMBER_COLUMN_NAME,
                    PASSES_PASS_JSON_COLUMN_NAME,
                    PASSES_VOIDED_COLUMN_NAME,
                    PASSES_RELEVANCE_DATE_TIMESTAMP_COLUMN_NAME,
                    PASSES_MAX_DISTANCE_COLUMN_NAME,
                    PASSES_GROUPING_IDENTIFIER_COLUMN_NAME,
                    PASSES_TYPE_COLUMN_NAME,
                    PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME,
                    PASSES_LAST_UPDATED_TIMESTAMP_COLUMN_NAME,
                    PASSES_TABLE_NAME
            );

    // Dropping the old passes table also removes serial_number_index and
    // expiration_date_timestamp_index.
    private static final String PASSES_TABLE_DROP =
            String.format(
                    "DROP TABLE %s",
                    PASSES_TABLE_NAME
            );

    // Gives the rebuilt copy the passes name.
    private static final String PASSES_TABLE_RENAME_COPY =
            String.format(
                    "ALTER TABLE %s RENAME TO %s",
                    PASSES_TABLE_COPY_NAME,
                    PASSES_TABLE_NAME
            );

    // Used only by 4→5; after 9→10 the serial_number primary key takes this index's place.
    private static final String PASSES_TABLE_ADD_INDEX_SERIAL_NUMBER =
            String.format(
                    "CREATE UNIQUE INDEX %s ON %s (%s)",
                    PASSES_SERIAL_NUMBER_INDEX_NAME,
                    PASSES_TABLE_NAME,
                    PASSES_SERIAL_NUMBER_COLUMN_NAME
            );

    // Used by 5→6 and 6→7. On a table that already has pass_type, SQLite rejects the duplicate
    // column with an SQLiteException.
    private static final String PASSES_TABLE_ADD_TYPE =
            String.format(
                    "ALTER TABLE %s ADD COLUMN %s TEXT",
                    PASSES_TABLE_NAME,
                    PASSES_TYPE_COLUMN_NAME
            );

    // Used by 8→9; fails with a duplicate column on passes tables that 4→5 created.
    private static final String PASSES_TABLE_ADD_EXPIRATION_DATE_TIMESTAMP =
            String.format(
                    "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    PASSES_TABLE_NAME,
                    PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME
            );

    // Used by 8→9; fails the same way when the column is already present.
    private static final String PASSES_TABLE_ADD_LAST_UPDATED_TIMESTAMP =
            String.format(
                    "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    PASSES_TABLE_NAME,
                    PASSES_LAST_UPDATED_TIMESTAMP_COLUMN_NAME
            );

    // Used by 8→9 and again by 9→10, after the rebuilt passes table has been renamed into place.
    private static final String PASSES_TABLE_ADD_INDEX_EXPIRATION_DATE_TIMESTAMP =
            String.format(
                    "CREATE INDEX %s ON %s (%s)",
                    PASSES_EXPIRATION_DATE_TIMESTAMP_INDEX_NAME,
                    PASSES_TABLE_NAME,
                    PASSES_EXPIRATION_DATE_TIMESTAMP_COLUMN_NAME
            );

    // DROP TABLE without IF EXISTS throws when the table is absent, which 8→9 catches.
    private static final String PASS_LOCATIONS_TABLE_DROP =
            String.format(
                    "DROP TABLE %s",
                    PASS_LOCATIONS_TABLE_NAME
            );

    // Throws like the pass locations drop when the beacons table is absent.
    private static final String PASS_BEACONS_TABLE_DROP =
            String.format(
                    "DROP TABLE %s",
                    PASS_BEACONS_TABLE_NAME
            );

    // Starting at version 1, only the inbox table exists; this step adds the purchases table.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // add table for purchases
            database.execSQL(PURCHASES_TABLE_CREATE);
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // A single ALTER with no catch; if it fails, the exception reaches Room and the
            // upgrade stops.
            database.execSQL(INBOX_TABLE_ADD_TIMESTAMP);
        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // add item id column and index for inbox
            database.execSQL(INBOX_TABLE_ADD_INBOX_ITEM_ID);
            // Must follow the column add, since the index names item_id.
            database.execSQL(INBOX_TABLE_ADD_INDEX_INBOX_ITEM_ID);
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // add table for passes
            database.execSQL(PASSES_TABLE_CREATE);

            // Runs after the create, which is the step that gives the index its table.
            database.execSQL(PASSES_TABLE_ADD_INDEX_SERIAL_NUMBER);
        }
    };

    // Any SQLiteException is caught, logged and ignored, so a pass_type column already added by
    // 4→5 does not stop the upgrade. Example: a file at version 5 created by 4→5 fails here, logs
    // a warning and continues to 6.
    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // add type column for passes
            try {
                database.execSQL(PASSES_TABLE_ADD_TYPE);

            } catch (SQLiteException e) {
                Log.w(TAG, "Adding column not necessary, was already present in the table");
            }
        }
    };

    // Repeats the 5→6 step; on a file that came through 5→6 the add fails, is caught and logged,
    // and the upgrade continues to version 8.
    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // add type column for passes
            try {
                database.execSQL(PASSES_TABLE_ADD_TYPE);

            } catch (SQLiteException e) {
                Log.w(TAG, "Adding column not necessary, was already present in the table");
            }
        }
    };

    // Does nothing but must stay registered: without it Room has no path from 7 to 8, and files at
    // version 7 could not reach 11.
    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "upgrade from 7 to 8 not necessary anymore, pass locations and beacons are gone in version 9");
        }
    };

    // Removes the pass location and beacon tables and adds the expiration and last-updated columns
    // to passes, treating each already-applied step as a warning rather than a failure.
    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            Log.d(TAG, "disabling foreign key constraints");
            database.execSQL("PRAGMA foreign_keys=OFF;");

            Log.d(TAG, "dropping tables for pass locations and beacons");
            try {
                // Both drops share one try, so if the locations table is absent and its drop
                // throws, the beacons drop is not attempted.
                database.execSQL(PASS_LOCATIONS_TABLE_DROP);
                database.execSQL(PASS_BEACONS_TABLE_DROP);
            } catch (SQLiteException e) {
                Log.w(TAG, "Dropping tables not necessary, they were not present in the database");
            }

            Log.d(TAG, "Adding column and index for expiration date");
            try {
                // The expiration index is created only after its column add succeeds; when the
                // column already exists the add throws and the index step is skipped with it.
                database.execSQL(PASSES_TABLE_ADD_EXPIRATION_DATE_TIMESTAMP);
                database.execSQL(PASSES_TABLE_ADD_INDEX_EXPIRATION_DATE_TIMESTAMP);
            } catch (SQLiteException e) {
                Log.w(TAG, "Adding column not necessary, was already present in the table");
            }

            try {
                // Has its own try so that a failure of the expiration steps above does not skip
                // this column.
                database.execSQL(PASSES_TABLE_ADD_LAST_UPDATED_TIMESTAMP);
            } catch (SQLiteException e) {
                Log.w(TAG, "Adding column not necessary, was already present in the table");
            }
        }
    };

    // Every rebuild shares one try. The first failure skips all later steps; it is logged and
    // thrown again, so Room rolls the migration back and the open fails with its cause.
    private static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Rebuilds inbox, purchases and passes in turn with the same four steps each: create
            // copy, copy rows, drop old, rename copy.
            Log.d(TAG, "upgrade from 9 to 10 needed for room migration");

            try {
                Log.d(TAG, "creating a copy of the inbox table");
                database.execSQL(INBOX_TABLE_CREATE_COPY);

                Log.d(TAG, "copying content of the inbox table");
                database.execSQL(INBOX_TABLE_COPY_CONTENT);

                Log.d(TAG, "dropping the old inbox table");
                database.execSQL(INBOX_TABLE_DROP);

                Log.d(TAG, "renaming the inbox table copy");
                database.execSQL(INBOX_TABLE_RENAME_COPY);

                Log.d(TAG, "adding the inbox table index");
                // Created only after the old table is dropped, because that drop frees
                // item_id_index; the name is database-wide, so creating it earlier would clash
                // with the old index.
                database.execSQL(INBOX_TABLE_ADD_INDEX_INBOX_ITEM_ID);

                Log.d(TAG, "creating a copy of the purchases table");
                // The purchases rebuild starts only once the inbox rebuild has completed, because
                // every step shares the one try.
                database.execSQL(PURCHASES_TABLE_CREATE_COPY);

                Log.d(TAG, "copying content of the purchases table");
                database.execSQL(PURCHASES_TABLE_COPY_CONTENT);

                Log.d(TAG, "dropping the old purchases table");
                database.execSQL(PURCHASES_TABLE_DROP);

                Log.d(TAG, "renaming the purchases table copy");
                database.execSQL(PURCHASES_TABLE_RENAME_COPY);

                Log.d(TAG, "creating a copy of the passes table");
                // This rebuild changes the passes table's primary key from _id to serial_number.
                database.execSQL(PASSES_TABLE_CREATE_COPY);

                Log.d(TAG, "copying content of the passes table");
                database.execSQL(PASSES_TABLE_COPY_CONTENT);

                Log.d(TAG, "dropping the old passes table");
                database.execSQL(PASSES_TABLE_DROP);

                Log.d(TAG, "renaming the passes table copy");
                database.execSQL(PASSES_TABLE_RENAME_COPY);

                Log.d(TAG, "adding the passes table index");
                // Recreated after the rename for the same reason as the inbox index: the dropped
                // table took its expiration_date_timestamp_index with it.
                database.execSQL(PASSES_TABLE_ADD_INDEX_EXPIRATION_DATE_TIMESTAMP);

            } catch (SQLiteException e) {
                Log.e(TAG, "Unable to upgrade database: " + e.getMessage());
                // Rethrowing rather than returning keeps Room from recording version 10 over a
                // half-rebuilt schema.
                throw e;
            }
        }
    };

    // Adds the inbox expires and visible columns, each in its own try, so an already-present
    // expires column does not keep visible from being added.
    private static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            try {
                // A duplicate-column SQLiteException here is caught and logged, and the migration
                // carries on to the visible column.
                database.execSQL(INBOX_TABLE_ADD_INBOX_ITEM_EXPIRES);
            } catch (SQLiteException e) {
                Log.w(TAG, "Adding column not necessary, was already present in the table");
            }

            try {
                // Caught on its own as well, so 10→11 completes when either or both columns
                // already exist.
                database.execSQL(INBOX_TABLE_ADD_INBOX_ITEM_VISIBLE);
            } catch (SQLiteException e) {
                Log.w(TAG, "Adding column not necessary, was already present in the table");
            }
        }
    };
}
