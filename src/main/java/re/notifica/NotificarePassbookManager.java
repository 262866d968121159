/*
 * Manages wallet passes: fetches a pass by serial, opens it in the viewer, stores and deletes
 * passes in the passes table, and reports relevance changes and API updates as broadcasts to the
 * SDK's intent receiver. All database access and the relevance state run on one static
 * single-thread executor, so location, beacon and dismissal updates apply in order and never
 * overlap. Results return to the main thread through a Handler. Relevance is recomputed from the
 * whole wallet whenever the last location or beacon changes, then compared with the previous set
 * to decide which start and end broadcasts to send.
 */
package re.notifica;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import re.notifica.database.NotificareDatabase;
import re.notifica.database.entity.PassEntity;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookField;
import re.notifica.ui.PassbookActivity;
import re.notifica.util.Log;

/**
 * Fetches passes, keeps the wallet (the passes table) and tells the intent receiver when wallet
 * passes become relevant, stop being relevant or change on the API.
 */
public class NotificarePassbookManager {

    private static final String TAG = NotificarePassbookManager.class.getSimpleName();

    private final Context context;
    // Room forbids queries on the main thread: all database work runs here, in order.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Posts callbacks and broadcasts to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Only touched on the executor
    private final Map<String, Passbook> relevantPasses = new HashMap<>();
    /**
     * Serials of relevant passes whose notification was dismissed. An entry is used up when that
     * pass stops being relevant, which suppresses its end broadcast.
     */
    private final Set<String> deletedNotifications = new HashSet<>();
    /**
     * Latest fix and beacon that relevance is judged against; a null value turns that test off.
     */
    private Location lastLocation;
    private NotificareBeacon lastBeacon;

    public NotificarePassbookManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isNotificarePassbook(NotificareNotification notification) {
        // Compares against the constant, so a null type gives false rather than throwing.
        return NotificareNotification.TYPE_PASSBOOK.equals(notification.getType());
    }

    /**
     * Fetches the pass with this serial and shows it in the viewer.
     */
    public void open(String passbookId) {
        fetchPassbook(passbookId, new NotificareCallback<Passbook>() {
            @Override
            public void onSuccess(Passbook passbook) {
                launchViewer(passbook);
            }

            @Override
            public void onError(NotificareError error) {
                // A failed fetch is only logged; nothing is shown to the user.
                Log.e(TAG, "Error fetching pass " + passbookId, error);
            }
        });
    }

    public void launchViewer(Passbook passbook) {
        // The stored context is the application context, not an Activity, so NEW_TASK is needed to
        // start the viewer from it.
        Intent intent = new Intent(context, PassbookActivity.class)
                .putExtra(Notificare.INTENT_EXTRA_PASSBOOK, passbook)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void fetchPassbook(String serial, final NotificareCallback<Passbook> callback) {
        // The serial is URL-encoded so characters such as slashes or spaces stay within one path
        // segment.
        Notificare.shared().request("GET", "/pass/forserial/" + Uri.encode(serial), null, new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Passbook passbook;
                try {
                    // The pass is read from the pass key. A missing key or malformed pass becomes
                    // an error for the caller instead of an exception.
                    passbook = new Passbook(result.getJSONObject("pass"));
                } catch (JSONException e) {
                    callback.onError(new NotificareError("invalid pass: " + e.getMessage()));
                    return;
                }
                callback.onSuccess(passbook);
            }

            @Override
            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Blocks until the database answers; false for a null pass.
     */
    public boolean isInWallet(Passbook passbook) {
        if (passbook == null) {
            return false;
        }
        try {
            // Runs the lookup on the database executor and waits for it. It therefore blocks the
            // caller and must not be called from a task on that executor, where the single thread
            // would wait on itself. Any failure reads as not in the wallet.
            return EXECUTOR.submit(() -> findPass(passbook.getSerialNumber()) != null).get();
        } catch (Exception e) {
            Log.e(TAG, "Error reading the wallet", e);
            return false;
        }
    }

    public void addPass(final Passbook passbook, final NotificareCallback<Boolean> callback) {
        runInDatabase(() -> {
            PassEntity entity = new PassEntity();
            entity.setSerialNumber(passbook.getSerialNumber());
            // Any exception thrown here reaches the callback's onError through runInDatabase. A
            // newly added pass is not checked for relevance until the next location or beacon
            // update.
            entity.setPassJSON(passbook.toJSONObject());
            entity.setMaxDistance(passbook.getMaxDistance());
            entity.setLastUpdatedTimestamp(passbook.getLastUpdated());
            NotificareDatabase.getInstance(context).passDao().insert(entity);
        }, callback);
    }

    public void removePass(final Passbook passbook, final NotificareCallback<Boolean> callback) {
        runInDatabase(() -> {
            PassEntity entity = new PassEntity();
            entity.setSerialNumber(passbook.getSerialNumber());
            // Relevance state is not touched here; the removed pass drops out, with an end
            // broadcast, at the next relevance check.
            NotificareDatabase.getInstance(context).passDao().delete(entity);
        }, callback);
    }

    public void updateRelevantPasses(Location location) {
        EXECUTOR.execute(() -> {
            // Location and beacon are kept separately, so an update to one leaves the other as a
            // source of relevance.
            lastLocation = location;
            checkRelevance();
        });
    }

    public void updateRelevantPasses(NotificareBeacon beacon) {
        EXECUTOR.execute(() -> {
            lastBeacon = beacon;
            checkRelevance();
        });
    }

    /**
     * Recomputes relevance without a beacon (the beacon was left).
     */
    public void updateRelevantPasses() {
        EXECUTOR.execute(() -> {
            lastBeacon = null;
            checkRelevance();
        });
    }

    /**
     * Its relevance notification was dismissed: it is not posted again while the pass stays
     * relevant, and not cancelled when it ends.
     */
    public void onNotificationDeleted(Passbook passbook) {
        EXECUTOR.execute(() -> {
            // Only a pass that is relevant right now is recorded, so a dismissal for any other
            // pass leaves no entry behind.
            if (relevantPasses.containsKey(passbook.getSerialNumber())) {
                deletedNotifications.add(passbook.getSerialNumber());
            }
        });
    }

    /**
     * Fetches every wallet pass; one that changed is stored again and reported as updated.
     */
    public void refreshPasses() {
        EXECUTOR.execute(() -> {
            // Each fetch answers on the main thread, per the callback's contract, so the
            // comparison and write are queued back on the executor. Fetches run side by side, and
            // their writes land in the order the responses arrive.
            for (final PassEntity entity : getWalletEntities()) {
                fetchPassbook(entity.getSerialNumber(), new NotificareCallback<Passbook>() {
                    @Override
                    public void onSuccess(Passbook passbook) {
                        EXECUTOR.execute(() -> storeIfChanged(entity, passbook));
                    }

                    @Override
                    public void onError(NotificareError error) {
                        // A failed fetch leaves the stored pass as it was.
                        Log.e(TAG, "Error refreshing pass " + entity.getSerialNumber(), error);
                    }
                });
            }
        });
    }

    private void storeIfChanged(PassEntity entity, Passbook passbook) {
        try {
            Passbook old = new Passbook(entity.getPassJSON());
            // Parsing the stored JSON through Passbook puts both sides through the same
            // toJSONObject, so the strings compare like for like. An identical pass is neither
            // written nor broadcast.
            if (old.toJSONObject().toString().equals(passbook.toJSONObject().toString())) {
                return;
            }
            entity.setPassJSON(passbook.toJSONObject());
            entity.setMaxDistance(passbook.getMaxDistance());
            entity.setLastUpdatedTimestamp(passbook.getLastUpdated());
            // The loaded entity is updated in place, so its serial stays as stored.
            NotificareDatabase.getInstance(context).passDao().update(entity);
            sendBroadcast(new Intent(Notificare.INTENT_ACTION_PASSBOOK_UPDATED)
                    .putExtra(Notificare.INTENT_EXTRA_PASSBOOK, passbook)
                    .putExtra(Notificare.INTENT_EXTRA_TEXT, getChangeMessage(old, passbook)));
        } catch (Exception e) {
            // Any failure, including a stored pass that no longer parses, skips only this pass.
            Log.e(TAG, "Error storing pass " + entity.getSerialNumber(), e);
        }
    }

    /**
     * The change messages of the fields whose values changed, %@ replaced by the new value.
     */
    private String getChangeMessage(Passbook old, Passbook passbook) {
        // Old values are indexed by key, so a newly added field counts as changed; when keys
        // repeat, the later field's value wins.
        Map<String, String> oldValues = new HashMap<>();
        for (PassbookField field : getFields(old)) {
            oldValues.put(field.getKey(), field.getFormattedValue());
        }
        List<String> messages = new ArrayList<>();
        for (PassbookField field : getFields(passbook)) {
            String value = field.getFormattedValue();
            // A field reports only when it has a change message and a non-null new value that
            // differs from the old one. For example, old value 10 and new value 12 with the
            // message Balance %@ give Balance 12.
            if (field.getChangeMessage() != null && value != null && !value.equals(oldValues.get(field.getKey()))) {
                messages.add(field.getChangeMessage().replace("%@", value));
            }
        }
        if (messages.isEmpty()) {
            // When no field qualifies, a generic localized text is used, so the update broadcast
            // always carries a message.
            return context.getString(R.string.notificare_passbook_updated);
        }
        // Several messages are joined one per line.
        return String.join("\n", messages);
    }

    private void checkRelevance() {
        // The relevant set is rebuilt from scratch each time; a pass whose JSON does not parse is
        // skipped and so counts as not relevant.
        Map<String, Passbook> relevant = new HashMap<>();
        Map<String, String> texts = new HashMap<>();
        for (PassEntity entity : getWalletEntities()) {
            try {
                Passbook passbook = new Passbook(entity.getPassJSON());
                String text = getRelevantText(passbook);
                if (text != null) {
                    relevant.put(passbook.getSerialNumber(), passbook);
                    texts.put(passbook.getSerialNumber(), text);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error reading pass " + entity.getSerialNumber(), e);
            }
        }
        for (Map.Entry<String, Passbook> entry : relevantPasses.entrySet()) {
            // Ended means relevant before but not now. remove both tests for a dismissal mark and
            // clears it, so a dismissed pass ends without a broadcast and its mark does not carry
            // into a later relevance period.
            if (!relevant.containsKey(entry.getKey()) && !deletedNotifications.remove(entry.getKey())) {
                sendBroadcast(new Intent(Notificare.INTENT_ACTION_PASSBOOK_RELEVANCE_ENDED)
                        .putExtra(Notificare.INTENT_EXTRA_PASSBOOK, entry.getValue()));
            }
        }
        for (Map.Entry<String, Passbook> entry : relevant.entrySet()) {
            // Started means relevant now but not before. A pass still relevant from the last check
            // gets no new broadcast, which keeps a dismissed notification from being posted again.
            if (!relevantPasses.containsKey(entry.getKey())) {
                sendBroadcast(new Intent(Notificare.INTENT_ACTION_PASSBOOK_RELEVANCE_STARTED)
                        .putExtra(Notificare.INTENT_EXTRA_PASSBOOK, entry.getValue())
                        .putExtra(Notificare.INTENT_EXTRA_TEXT, texts.get(entry.getKey())));
            }
        }
        // The new set replaces the old one only after both comparisons have read the old one.
        relevantPasses.clear();
        relevantPasses.putAll(relevant);
    }

    /**
     * The relevant text of the first pass location within reach of the last fix, or of the
     * first pass beacon matching the last beacon; null when the pass is not relevant.
     */
    private String getRelevantText(Passbook passbook) {
        // Location relevance needs both a fix and the pass's maximum distance; without a maximum
        // distance, the pass's locations are ignored.
        if (lastLocation != null && passbook.getMaxDistance() != null) {
            for (Passbook.RelevantLocation location : passbook.getLocations()) {
                float[] distance = new float[1];
                // The distance in meters is written into distance[0] and compared directly with
                // the maximum. For example, with a maximum of 100, a location 80 m away makes the
                // pass relevant and one 120 m away does not.
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude(), distance);
                if (distance[0] <= passbook.getMaxDistance()) {
                    // An empty string still marks the pass relevant, since only null means not
                    // relevant.
                    return location.getRelevantText() != null ? location.getRelevantText() : "";
                }
            }
        }
        // Locations are checked first, so a location match decides the text when both a location
        // and a beacon apply.
        if (lastBeacon != null) {
            for (Passbook.RelevantBeacon beacon : passbook.getBeacons()) {
                if (matches(beacon.getProximityUUID(), lastBeacon.getProximityUUID())
                        && matches(beacon.getMajor(), lastBeacon.getMajor())
                        && matches(beacon.getMinor(), lastBeacon.getMinor())) {
                    return beacon.getRelevantText() != null ? beacon.getRelevantText() : "";
                }
            }
        }
        return null;
    }

    /**
     * A value the pass or the beacon leaves out matches any.
     */
    private static boolean matches(Object passValue, Object beaconValue) {
        // Values are compared by their string form, ignoring case, so a UUID matches in either
        // case. A pass beacon with only a UUID matches every beacon carrying that UUID.
        return passValue == null || beaconValue == null || passValue.toString().equalsIgnoreCase(beaconValue.toString());
    }

    private static List<PassbookField> getFields(Passbook passbook) {
        // Only primary, secondary and back fields take part in change messages, in that order.
        List<PassbookField> fields = new ArrayList<>(passbook.getPrimaryFields());
        fields.addAll(passbook.getSecondaryFields());
        fields.addAll(passbook.getBackFields());
        return fields;
    }

    private List<PassEntity> getWalletEntities() {
        // Reads every stored pass; callers run on the executor.
        return NotificareDatabase.getInstance(context).passDao().getPasses();
    }

    private PassEntity findPass(String serial) {
        // Scans the whole wallet in a line and returns null when no serial matches.
        for (PassEntity entity : getWalletEntities()) {
            if (entity.getSerialNumber().equals(serial)) {
                return entity;
            }
        }
        return null;
    }

    private void sendBroadcast(Intent intent) {
        // Each broadcast is posted to the main thread, so broadcasts arrive in the order they were
        // queued from the executor.
        handler.post(() -> Notificare.shared().sendIntentReceiverBroadcast(intent));
    }

    private interface DatabaseTask {
        /**
         * Lets database work throw checked exceptions, which runInDatabase reports, instead of
         * each task wrapping them.
         */
        void run() throws Exception;
    }

    private void runInDatabase(DatabaseTask task, NotificareCallback<Boolean> callback) {
        // Success reports true; any exception is logged and its message goes to onError. Both
        // outcomes are posted to the main thread.
        EXECUTOR.execute(() -> {
            try {
                task.run();
                handler.post(() -> callback.onSuccess(true));
            } catch (Exception e) {
                Log.e(TAG, "Error writing the wallet", e);
                handler.post(() -> callback.onError(new NotificareError(e.getMessage())));
            }
        });
    }
}
