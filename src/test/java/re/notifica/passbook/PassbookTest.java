/*
 * Drives the pass viewer activity and the wallet. It covers opening a pass from an intent extra or
 * a pass link, the legacy native front and back, restoring the back after recreation, a fetch that
 * finishes while the viewer is stopped, and the error view. It also checks relevance
 * notifications: one is posted for a wallet pass when a location fix or beacon comes near it and
 * removed when it is left. Further tests check that a pass changed on the API yields its change
 * message at start, and that an opened passbook notification starts the viewer. The helpers wait
 * on background work through waitFor and find relevance notifications by tag and id.
 */
package re.notifica.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.SdkTestCase;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareNotification;
import re.notifica.ui.PassbookActivity;

public class PassbookTest extends SdkTestCase {

    /**
     * The gate value is the only part that varies, so a test can put a changed pass on the server.
     * The primary field's changeMessage carries a %@ placeholder for the new value. The one
     * location and one beacon are what relevance is matched against.
     */
    private static JSONObject pass(String gate) throws Exception {
        return new JSONObject().put("serial", "s1").put("passbook", "t1").put("application", "app1").put("barcode", "42")
                .put("lastUpdated", "2024-05-01T10:00:00.000Z")
                .put("data", new JSONObject().put("maxDistance", 100)
                        .put("locations", new JSONArray().put(new JSONObject().put("latitude", 38.7).put("longitude", -9.1).put("relevantText", "Near the venue")))
                        .put("beacons", new JSONArray().put(new JSONObject().put("proximityUUID", "U1").put("major", 1000).put("relevantText", "At the door")))
                        .put("primaryFields", new JSONArray().put(new JSONObject().put("key", "gate").put("label", "Gate").put("value", gate).put("changeMessage", "Gate changed to %@")))
                        .put("backFields", new JSONArray().put(new JSONObject().put("key", "terms").put("label", "Terms").put("value", "No refunds"))));
    }

    private PassbookActivity open(Intent intent) {
        // setClass lets callers pass a bare Intent holding only an extra or data. The waitFor with
        // an already true condition gives work queued during setup a chance to run before the
        // activity is inspected.
        PassbookActivity activity = Robolectric.buildActivity(PassbookActivity.class, intent.setClass(app, PassbookActivity.class)).setup().get();
        waitFor(() -> true);
        return activity;
    }

    private static WebView webView(PassbookActivity activity) {
        ViewGroup wrapper = activity.findViewById(R.id.webView);
        // The webView id names a wrapper, and the WebView is added into it later as its first
        // child. Null therefore means the web front is not shown yet.
        return wrapper != null && wrapper.getChildCount() > 0 ? (WebView) wrapper.getChildAt(0) : null;
    }

    private void addToWallet(Passbook pass) {
        AtomicBoolean done = new AtomicBoolean();
        // onError does nothing, so a failed add leaves done false and the wait below never
        // succeeds.
        Notificare.shared().getPassbookManager().addPass(pass, new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                done.set(true);
            }

            @Override
            public void onError(NotificareError error) {
            }
        });
        waitFor(done::get);
    }

    private Notification posted() {
        // Relevance notifications for serial s1 are looked up by this tag with id 0. Null means
        // none is posted or it was cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("re.notifica.passbook.relevance.s1", 0);
    }

    private Intent startedViewer() {
        // Consumes the next started activity, so each call checks a different start.
        Intent intent = nextStartedActivity();
        assertEquals(PassbookActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void passExtraAndPassLinkShowTheWebFront() throws Exception {
        launch();
        PassbookActivity activity = open(new Intent().putExtra(Notificare.INTENT_EXTRA_PASSBOOK, new Passbook(pass("A1"))));
        // The web front URL is built from the pass's application and barcode, here app1 and 42.
        assertEquals("http://127.0.0.1/pass/#/app1/42", shadowOf(webView(activity)).getLastLoadedUrl());

        // The link is resolved by fetching serial s1, which now has barcode 43. A loaded 43 proves
        // the viewer showed the fetched pass.
        server.putPass(pass("A1").put("barcode", "43"));
        PassbookActivity linked = open(new Intent().setData(Uri.parse("https://test.link/pass/s1")));
        // The link fetch finishes asynchronously, so the WebView appears only after the activity
        // is set up.
        waitFor(() -> webView(linked) != null);
        assertEquals("http://127.0.0.1/pass/#/app1/43", shadowOf(webView(linked)).getLastLoadedUrl());
    }

    @Test
    public void legacyFrontShowsTheBackAndTheWalletAddsAndRemoves() throws Exception {
        Properties properties = properties();
        // Legacy mode makes the viewer build a native front from the pass fields instead of
        // loading the web front.
        properties.setProperty("passbookLegacyMode", "true");
        Notificare.shared().launch(app, properties);
        Passbook pass = new Passbook(pass("A1"));
        PassbookActivity activity = open(new Intent().putExtra(Notificare.INTENT_EXTRA_PASSBOOK, pass));
        ViewGroup fields = activity.findViewById(R.id.notificare_passbook_front_fields);
        assertEquals("A1", ((TextView) fields.getChildAt(0).findViewById(R.id.valueView)).getText().toString());

        // The back button swaps the front for a list of back fields.
        activity.findViewById(R.id.notificare_passbook_back_button).performClick();
        waitFor(() -> activity.findViewById(R.id.listView) != null);
        ListView backFields = activity.findViewById(R.id.listView);
        assertEquals("Terms", ((PassbookField) backFields.getAdapter().getItem(0)).getLabel());
        // The expected text formats lastUpdated with the same short date-time format and default
        // locale as the viewer, so it does not depend on the machine running the test.
        assertEquals(activity.getString(R.string.notificare_passbook_last_updated,
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(pass.getLastUpdated())),
                ((TextView) activity.findViewById(R.id.updatedTextView)).getText().toString());

        // The pass is not in the wallet yet, so only the add item is visible. Choosing it adds the
        // pass and finishes the viewer.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_add_to_wallet).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_add_to_wallet);
        waitFor(activity::isFinishing);
        assertTrue(Notificare.shared().getPassbookManager().isInWallet(pass));

        // A new viewer for the same pass now offers removal, which takes the pass out of the
        // wallet.
        PassbookActivity again = open(new Intent().putExtra(Notificare.INTENT_EXTRA_PASSBOOK, pass));
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.action_remove_from_wallet).isVisible());
        shadowOf(again).clickMenuItem(R.id.action_remove_from_wallet);
        waitFor(again::isFinishing);
        assertFalse(Notificare.shared().getPassbookManager().isInWallet(pass));
    }

    @Test
    public void aRecreatedViewerShowsTheRestoredBackAlone() throws Exception {
        Properties properties = properties();
        properties.setProperty("passbookLegacyMode", "true");
        Notificare.shared().launch(app, properties);
        // A controller is kept so that the same activity can be recreated after the back is shown.
        ActivityController<PassbookActivity> controller = Robolectric.buildActivity(PassbookActivity.class,
                new Intent(app, PassbookActivity.class).putExtra(Notificare.INTENT_EXTRA_PASSBOOK, new Passbook(pass("A1")))).setup();
        controller.get().findViewById(R.id.notificare_passbook_back_button).performClick();
        waitFor(() -> controller.get().findViewById(R.id.listView) != null);

        controller.recreate();
        waitFor(() -> true);
        // After recreation the container must hold only the restored back list, not the front as
        // well.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.frame_container)).getChildCount());
        assertTrue(controller.get().findViewById(R.id.listView) != null);
    }

    @Test
    public void aPassFetchedAfterTheViewerWasLeftShowsOnReturn() throws Exception {
        launch();
        server.putPass(pass("A1"));
        Intent link = new Intent(app, PassbookActivity.class).setData(Uri.parse("https://test.link/pass/s1"));
        ActivityController<PassbookActivity> left;
        ActivityController<PassbookActivity> closed;
        // the stand-in answers only once the test lets go of it
        synchronized (server) {
            // Both viewers ask for the pass while the lock is held. The first is stopped with its
            // state saved, as when the user leaves it. The second is destroyed. When the answer
            // arrives, it reaches one stopped viewer and one gone viewer.
            left = Robolectric.buildActivity(PassbookActivity.class, link).setup();
            left.pause().stop().saveInstanceState(new Bundle());
            closed = Robolectric.buildActivity(PassbookActivity.class, link).setup();
            closed.pause().stop().destroy();
        }
        // The pass fragment has to be attached inside the stopped viewer's nested fragment
        // manager, even though that viewer is not visible.
        waitFor(() -> left.get().getSupportFragmentManager().findFragmentById(R.id.fragment)
                .getChildFragmentManager().findFragmentById(R.id.frame_container) != null);
        // The sleep and extra wait give the destroyed viewer's request time to finish too, so
        // anything it triggers happens before the checks.
        Thread.sleep(200);
        waitFor(() -> true);

        // Coming back to the stopped viewer must show the web front for the pass fetched while it
        // was away.
        left.restart().resume();
        waitFor(() -> webView(left.get()) != null);
        assertEquals("http://127.0.0.1/pass/#/app1/42", shadowOf(webView(left.get())).getLastLoadedUrl());
    }

    @Test
    public void noPassShowsTheErrorViewWithoutWalletItems() {
        launch();
        // An intent with neither a pass extra nor data leaves no pass to show, so the viewer
        // offers no wallet actions.
        PassbookActivity activity = open(new Intent());
        TextView error = (TextView) ((ViewGroup) activity.findViewById(R.id.frame_container)).getChildAt(0);
        assertEquals(activity.getString(R.string.notificare_passbook_error), error.getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_add_to_wallet).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_from_wallet).isVisible());
    }

    @Test
    public void aFixOrBeaconNearAWalletPassPostsItsRelevanceUntilItIsLeft() throws Exception {
        launch();
        addToWallet(new Passbook(pass("A1")));

        // The pass location is 38.7, -9.1 with maxDistance 100. A fix 0.0003 degrees north is
        // about 33 m away, so the notification posts with that location's relevantText.
        Notificare.shared().getLocationManager().handleLocationUpdate(location(38.7003, -9.1));
        waitFor(() -> posted() != null);
        assertEquals("Near the venue", shadowOf(posted()).getContentText());

        // Tapping the notification opens the viewer for the same pass.
        posted().contentIntent.send();
        assertEquals("s1", startedViewer().<Passbook>getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK).getSerialNumber());

        // A fix 0.1 degrees north is about 11 km away, far beyond 100, so the notification is
        // removed.
        Notificare.shared().getLocationManager().handleLocationUpdate(location(38.8, -9.1));
        waitFor(() -> posted() == null);

        // The beacon's UUID differs from the pass's only in letter case, and the pass gives no
        // minor. The test therefore requires the match to ignore UUID case and to accept any minor
        // for major 1000.
        Intent beacon = new Intent().putExtra(Notificare.INTENT_EXTRA_BEACON,
                new NotificareBeacon(new JSONObject().put("_id", "b1").put("proximityUUID", "u1").put("major", 1000).put("minor", 2)));
        Notificare.shared().sendIntentReceiverBroadcast(new Intent(beacon).setAction(Notificare.INTENT_ACTION_BEACON_REGION_ENTER));
        waitFor(() -> posted() != null);
        assertEquals("At the door", shadowOf(posted()).getContentText());
        Notificare.shared().sendIntentReceiverBroadcast(new Intent(beacon).setAction(Notificare.INTENT_ACTION_BEACON_REGION_EXIT));
        waitFor(() -> posted() == null);
    }

    @Test
    public void aPassChangedOnTheApiIsReportedAtStart() throws Exception {
        launch();
        addToWallet(new Passbook(pass("A1")));
        // The server now holds the same serial with gate B7 and a later lastUpdated than the
        // wallet copy.
        server.putPass(pass("B7").put("lastUpdated", "2024-05-02T10:00:00.000Z"));

        // start checks wallet passes against the API. The changed field's changeMessage is posted
        // with %@ replaced by the new value.
        Notificare.shared().start();
        waitFor(() -> posted() != null);
        assertEquals("Gate changed to B7", shadowOf(posted()).getContentText());
    }

    @Test
    public void aPassbookNotificationOpenedFromTheTrayOpensItsPass() throws Exception {
        launch();
        server.putPass(pass("A1"));
        ComponentName host = new ComponentName(app, "re.notifica.TestActivity");
        // An app activity is registered for the opened action with the default category, so the
        // broadcast can resolve. The test still requires the next started activity to be the pass
        // viewer, holding the pass named in the PKPass content.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(host);
        IntentFilter filter = new IntentFilter(Notificare.INTENT_ACTION_NOTIFICATION_OPENED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(host, filter);
        NotificareNotification notification = new NotificareNotification(new JSONObject().put("_id", "n1")
                .put("type", NotificareNotification.TYPE_PASSBOOK).put("message", "Your pass")
                .put("content", new JSONArray().put(new JSONObject().put("type", "re.notifica.content.PKPass").put("data", "https://test.link/pass/s1"))));

        Notificare.shared().sendIntentReceiverBroadcast(new Intent(Notificare.INTENT_ACTION_NOTIFICATION_OPENED)
                .putExtra(Notificare.INTENT_EXTRA_NOTIFICATION, notification));
        assertEquals("s1", startedViewer().<Passbook>getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK).getSerialNumber());
    }
}
