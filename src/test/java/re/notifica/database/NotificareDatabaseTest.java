/*
 * Checks the Room database behind NotificareDatabase under Robolectric. A fresh database stores,
 * updates, observes and deletes inbox, purchase and pass rows, and files with old schemas are
 * opened and migrated by getInstance. All queries run on one worker thread through onWorker, and
 * awaitSize drains LiveData results from the main looper. The singleton in sInstance is closed and
 * reset around every test, so each getInstance opens the file that test prepared. Both the fresh
 * database and the version-8 migration must end with the same identity hash.
 */
package re.notifica.database;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import re.notifica.database.entity.InboxItemEntity;
import re.notifica.database.entity.PassEntity;
import re.notifica.database.entity.PurchaseEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificareDatabaseTest {

    /**
     * Room stores this hash in room_master_table. Both a fresh database and one migrated from
     * version 8 must carry it, so the migrated schema must match the one Room would create.
     */
    private static final String IDENTITY_HASH = "c6879cb6919a146cb45ce3a0e5754bc6";

    // Room refuses queries on the main thread, which runs the test under Robolectric.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // getInstance keeps one database for the whole process: close and forget it around each test.
    @Before
    @After
    public void resetInstance() throws Exception {
        // Reads the private static through reflection. If sInstance were renamed, getDeclaredField
        // would throw NoSuchFieldException and every test would fail in setup.
        Field instance = NotificareDatabase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        NotificareDatabase database = (NotificareDatabase) instance.get(null);
        if (database != null) {
            // Closing releases the file before the next test deletes or recreates it.
            database.close();
        }
        instance.set(null, null);
    }

    @Test
    public void freshDatabaseStoresUpdatesListsObservesAndDeletesRows() throws Exception {
        NotificareDatabase db = NotificareDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Each LiveData gets an observer below. Without one it stays inactive, Room never runs its
        // query, getValue stays null and awaitSize times out.
        LiveData<List<InboxItemEntity>> inbox = db.inboxItemDao().getLiveInboxItems();
        LiveData<List<PurchaseEntity>> purchases = db.purchaseDao().getLivePurchases();
        LiveData<List<PassEntity>> passes = db.passDao().getLivePasses();
        inbox.observeForever(value -> { });
        purchases.observeForever(value -> { });
        passes.observeForever(value -> { });

        InboxItemEntity item = new InboxItemEntity();
        item.setId("inbox-1");
        item.setItemId("notification-1");
        item.setNotificationJSON(new JSONObject().put("message", "Hello"));
        item.setStatus(false);
        item.setTimestamp(new Date(1000L));
        item.setExpires(new Date(2000L));
        item.setVisible(true);
        PurchaseEntity purchase = new PurchaseEntity();
        purchase.setId("order-1");
        purchase.setTransactionJSON(new JSONObject().put("orderId", "order-1"));
        purchase.setTime(new Date(3000L));
        purchase.setProductId("product-1");
        purchase.setVerified(true);
        PassEntity pass = new PassEntity();
        pass.setSerialNumber("serial-1");
        pass.setPassJSON(new JSONObject().put("serial", "serial-1"));
        pass.setVoided(false);
        pass.setMaxDistance(50.0);
        pass.setType("coupon");
        pass.setExpirationDateTimestamp(new Date(4000L));
        // The three inserts run as one worker task. The summed result is not used; only the stored
        // rows matter.
        onWorker(() -> db.inboxItemDao().insert(item) + db.purchaseDao().insert(purchase) + db.passDao().insert(pass));

        awaitSize(inbox, 1);
        awaitSize(purchases, 1);
        awaitSize(passes, 1);
        // The version is read through the open helper and must be 11, the current schema version.
        assertEquals(11, (int) onWorker(() -> db.getOpenHelper().getReadableDatabase().getVersion()));
        assertEquals(IDENTITY_HASH, identityHash(db));
        InboxItemEntity storedItem = inbox.getValue().get(0);
        assertEquals("Hello", storedItem.getNotificationJSON().getString("message"));
        // Dates come back equal to the ones stored, including the expiry that no other assertion
        // checks.
        assertEquals(new Date(2000L), storedItem.getExpires());
        assertTrue(storedItem.getVisible());
        PurchaseEntity storedPurchase = purchases.getValue().get(0);
        assertEquals("order-1", storedPurchase.getTransactionJSON().getString("orderId"));
        assertEquals(new Date(3000L), storedPurchase.getTime());
        assertEquals("product-1", storedPurchase.getProductId());
        PassEntity storedPass = passes.getValue().get(0);
        assertEquals(50.0, storedPass.getMaxDistance(), 0);
        assertEquals(new Date(4000L), storedPass.getExpirationDateTimestamp());
        // The relevance date was never set, so it reads back as null.
        assertNull(storedPass.getRelevanceDateTimestamp());

        item.setStatus(true);
        purchase.setVerified(false);
        pass.setVoided(true);
        // Each update changes one row, so the three counts sum to 3.
        assertEquals(3, (int) onWorker(() -> db.inboxItemDao().update(item) + db.purchaseDao().update(purchase) + db.passDao().update(pass)));
        assertTrue(onWorker(() -> db.inboxItemDao().getInboxItems()).get(0).getStatus());
        assertFalse(onWorker(() -> db.purchaseDao().getPurchases()).get(0).getVerified());
        assertTrue(onWorker(() -> db.passDao().getPasses()).get(0).getVoided());

        // delete and deletePurchases each remove the one given row. deleteAll removes every pass,
        // here just one, so the counts also sum to 3.
        assertEquals(3, (int) onWorker(() -> db.inboxItemDao().delete(item)
                + db.purchaseDao().deletePurchases(Collections.singletonList(purchase)) + db.passDao().deleteAll()));
        // The live queries then drop back to empty lists.
        awaitSize(inbox, 0);
        awaitSize(purchases, 0);
        awaitSize(passes, 0);
    }

    @Test
    public void version8FileIsMigratedKeepingInboxPassAndPurchaseRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // createFile deletes any earlier file and opens a raw SQLite file at the path getInstance
        // will use, so Room finds the hand-built schema in place.
        SQLiteDatabase old = createFile(app);
        // inbox at version 4: the version-1 layout (not in the given code) plus 2→3 and 3→4
        old.execSQL("CREATE TABLE inbox (_id TEXT PRIMARY KEY, notification_json TEXT, status INTEGER)");
        old.execSQL("ALTER TABLE inbox ADD COLUMN timestamp INTEGER");
        old.execSQL("ALTER TABLE inbox ADD COLUMN item_id TEXT");
        old.execSQL("CREATE INDEX item_id_index ON inbox (item_id)");
        // purchases as 1→2 creates them, passes and their index as 4→5 does
        old.execSQL("CREATE TABLE purchases (_id TEXT PRIMARY KEY ON CONFLICT REPLACE, transaction_json BLOB, time TEXT, product_id INTEGER, verified BOOLEAN)");
        old.execSQL("CREATE TABLE passes (_id INTEGER PRIMARY KEY AUTOINCREMENT, pass_json TEXT, serial_number TEXT NOT NULL UNIQUE, voided BOOLEAN, relevance_date_timestamp INTEGER, max_distance REAL, grouping_identifier TEXT, pass_type TEXT, expiration_date_timestamp INTEGER, last_updated_timestamp INTEGER)");
        old.execSQL("CREATE UNIQUE INDEX serial_number_index ON passes (serial_number)");
        // One row per table, written in the old column types: purchase time as the text "3000",
        // verified as 1, and the pass timestamps as integers. The assertions below expect these
        // back as Dates and booleans.
        old.execSQL("INSERT INTO inbox (_id, notification_json, status, timestamp, item_id) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"inbox-1", "{}", 0, 1000L, "notification-1"});
        old.execSQL("INSERT INTO purchases VALUES (?, ?, ?, ?, ?)",
                new Object[]{"order-1", "{\"orderId\":\"order-1\"}", "3000", "product-1", 1});
        old.execSQL("INSERT INTO passes (pass_json, serial_number, voided, relevance_date_timestamp, max_distance, grouping_identifier, pass_type, expiration_date_timestamp, last_updated_timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"{\"serial\":\"serial-1\"}", "serial-1", 1, 5000L, 50.5, "group", "coupon", 4000L, 6000L});
        // user_version 8 makes Room migrate the existing file rather than create a new schema.
        old.setVersion(8);
        // The raw connection is closed before getInstance, so Room opens the file alone.
        old.close();

        NotificareDatabase db = NotificareDatabase.getInstance(app);
        // The first query on the worker opens the database, which runs the migrations before the
        // rows are read.
        PurchaseEntity purchase = onWorker(() -> db.purchaseDao().getPurchases()).get(0);
        assertEquals("order-1", purchase.getId());
        assertEquals("order-1", purchase.getTransactionJSON().getString("orderId"));
        assertEquals(new Date(3000L), purchase.getTime());
        assertEquals("product-1", purchase.getProductId());
        assertTrue(purchase.getVerified());
        PassEntity pass = onWorker(() -> db.passDao().getPasses()).get(0);
        assertEquals("serial-1", pass.getSerialNumber());
        assertEquals("serial-1", pass.getPassJSON().getString("serial"));
        // Every pass column, including the nullable timestamps, must come through the migration
        // with its value.
        assertTrue(pass.getVoided());
        assertEquals(new Date(5000L), pass.getRelevanceDateTimestamp());
        assertEquals(50.5, pass.getMaxDistance(), 0);
        assertEquals("group", pass.getGroupingIdentifier());
        assertEquals("coupon", pass.getType());
        assertEquals(new Date(4000L), pass.getExpirationDateTimestamp());
        assertEquals(new Date(6000L), pass.getLastUpdatedTimestamp());
        InboxItemEntity item = onWorker(() -> db.inboxItemDao().getInboxItems()).get(0);
        assertEquals("inbox-1", item.getId());
        assertEquals("notification-1", item.getItemId());
        // The stored status 0 reads back as false.
        assertFalse(item.getStatus());
        assertEquals(new Date(1000L), item.getTimestamp());
        assertEquals(IDENTITY_HASH, identityHash(db));
    }

    @Test
    public void version1FileRunsEveryMigration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = createFile(app);
        // Only the original inbox table exists, with one row at status 1.
        old.execSQL("CREATE TABLE inbox (_id TEXT PRIMARY KEY, notification_json TEXT, status INTEGER)");
        old.execSQL("INSERT INTO inbox VALUES (?, ?, ?)", new Object[]{"inbox-1", "{}", 1});
        // Starting from version 1 means every migration runs in turn.
        old.setVersion(1);
        old.close();

        NotificareDatabase db = NotificareDatabase.getInstance(app);
        assertEquals("inbox-1", onWorker(() -> db.inboxItemDao().getInboxItems()).get(0).getId());
        // The migrations create the purchase and pass tables empty, so their combined size is 0.
        assertEquals(0, onWorker(() -> db.purchaseDao().getPurchases().size() + db.passDao().getPasses().size()).intValue());
    }

    private static SQLiteDatabase createFile(Application app) {
        // Removes a file left by an earlier test, then ensures the databases directory exists
        // before the file is opened.
        app.deleteDatabase(NotificareDatabase.DEFAULT_DATABASE_NAME);
        File file = app.getDatabasePath(NotificareDatabase.DEFAULT_DATABASE_NAME);
        file.getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /**
     * Reads the hash through the database's own query on the worker. It returns null if
     * room_master_table has no row.
     */
    private String identityHash(NotificareDatabase db) throws Exception {
        return onWorker(() -> {
            try (Cursor cursor = db.query("SELECT identity_hash FROM room_master_table", null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        });
    }

    private <T> T onWorker(Callable<T> task) throws Exception {
        // Blocks up to ten seconds for the task. A slower task throws TimeoutException and a
        // failing one ExecutionException, and either fails the test.
        return worker.submit(task).get(10, TimeUnit.SECONDS);
    }

    // Room computes LiveData on its own executor and posts the result to the main looper.
    private static void awaitSize(LiveData<? extends List<?>> live, int size) throws InterruptedException {
        // Tries up to 500 rounds with 10 ms sleeps, about five seconds plus idle time. Each round
        // first runs pending main-looper work so posted values arrive, then compares the list
        // size.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (live.getValue() != null && live.getValue().size() == size) {
                return;
            }
            Thread.sleep(10);
        }
        fail("LiveData never held " + size + " rows");
    }
}
