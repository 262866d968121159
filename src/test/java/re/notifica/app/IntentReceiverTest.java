/*
 * Exercises the app-facing side of push: FCM messages delivered to PushService, the system
 * notifications they post, inbox rows and events logged on the local server, and what follows when
 * a notification, an inline reply, a dynamic link or an action broadcast is opened. setUpApp
 * registers AppActivity in the shadow package manager for three intent filters before launch, so
 * the SDK's implicit intents resolve to it, and then creates the service. Tests push messages,
 * wait with waitFor for the asynchronous results, then follow started activities through
 * nextStartedActivity.
 */
package re.notifica.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URL;
import java.util.concurrent.FutureTask;

import re.notifica.Notificare;
import re.notifica.NotificareEventLogger;
import re.notifica.SdkTestCase;
import re.notifica.database.NotificareDatabase;
import re.notifica.database.entity.InboxItemEntity;
import re.notifica.model.NotificareNotification;
import re.notifica.push.fcm.PushService;
import re.notifica.ui.NotificationActivity;

public class IntentReceiverTest extends SdkTestCase {

    /** The app's activity: it opens NotificationOpened intents, views myapp: links and is the launcher. */
    public static class AppActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Passing the launch intent to handleNotificationOpenedIntent is what makes a
            // NotificationOpened intent start NotificationActivity in
            // openingThePostedNotificationShowsItAndLogsTheOpen.
            handleNotificationOpenedIntent(getIntent());
        }
    }

    /**
     * Created after launch(); push() calls its onMessageReceived directly instead of going through
     * FCM.
     */
    private PushService service;

    @Before
    public void setUpApp() throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(app, AppActivity.class);
        packageManager.addActivityIfNotPresent(component);
        // Without this filter with CATEGORY_DEFAULT, the implicit NotificationOpened intent would
        // find no activity to start.
        IntentFilter opened = new IntentFilter(Notificare.INTENT_ACTION_NOTIFICATION_OPENED);
        opened.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, opened);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("myapp");
        packageManager.addIntentFilterForActivity(component, view);
        // AppActivity is the only launcher activity registered, and
        // linksOpenTheirTargetAndActionsTheLauncher expects the action broadcast to start it.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, main);
        // launch() runs only once the filters are in place, and the service is set up after the
        // SDK is launched.
        launch();
        service = Robolectric.setupService(PushService.class);
    }

    /**
     * Minimal notification document titled "Title <id>" with message "Message <id>". Tests add
     * attachments, content or actions to it before putNotification.
     */
    private JSONObject notification(String id, String type) throws Exception {
        return new JSONObject().put("_id", id).put("type", type).put("title", "Title " + id).put("message", "Message " + id);
    }

    /**
     * Builds the FCM data bundle as a message delivers it. Only with fromNotificare does it carry
     * the x-sender key, and receivingAPushPostsItStoresItAndLogsIt shows that a message without it
     * is neither posted nor logged. The inbox item id is always "i-" plus the id, so n1 gives
     * i-n1.
     */
    private void push(String id, boolean fromNotificare) {
        Bundle data = new Bundle();
        if (fromNotificare) {
            data.putString("x-sender", "notificare");
        }
        data.putString("id", id);
        data.putString("inboxItemId", "i-" + id);
        data.putString("alertTitle", "Pushed " + id);
        data.putString("alert", "Alert " + id);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Notification posted(String id) {
        // Looks up by tag equal to the notification id and id 0; null means nothing was posted for
        // that notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id, 0);
    }

    private boolean logged(String type, String id) {
        // True once the server holds an event of this type whose notification field equals id.
        // optString yields an empty string for events without that field, which never matches.
        return server.events().stream().anyMatch(event -> type.equals(event.optString("type")) && id.equals(event.optString("notification")));
    }

    /** The stored inbox item (read off the main thread, as the database wants). */
    private InboxItemEntity inboxItem(String itemId) {
        FutureTask<InboxItemEntity> task = new FutureTask<>(() -> NotificareDatabase.getInstance(app).inboxItemDao().getInboxItems().stream()
                .filter(item -> item.getId().equals(itemId)).findFirst().orElse(null));
        // The query runs on a new thread while the caller blocks on get(). Any failure, including
        // an exception from the query, surfaces as an AssertionError.
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private long registrations() {
        // Counts /device calls. playServicesErrorsReachTheResumedActivity waits for two before
        // changing availability and for a third after the dialog is cancelled.
        return server.requests().stream().filter(call -> call.path.equals("/device")).count();
    }

    @Test
    public void receivingAPushPostsItStoresItAndLogsIt() throws Exception {
        server.putNotification(notification("n1", NotificareNotification.TYPE_ALERT)
                .put("attachments", new JSONArray().put(new JSONObject().put("mimeType", "image/png").put("uri", upload()))));
        // n3 lacks the sender key, n1 has a stored notification with a PNG attachment, and n2 has
        // no stored notification at all.
        push("n3", false);
        push("n1", true);
        push("n2", true);

        // Posting, inbox storage and event logging all finish asynchronously, so the wait covers
        // every one of them before asserting.
        waitFor(() -> posted("n1") != null && posted("n2") != null && inboxItem("i-n1") != null && logged(NotificareEventLogger.EVENT_NOTIFICATION_RECEIVE, "n1"));
        assertEquals("Title n1", posted("n1").extras.getString(Notification.EXTRA_TITLE));
        // The image attachment makes n1 use the big-picture template.
        assertEquals(Notification.BigPictureStyle.class.getName(), posted("n1").extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("n1", inboxItem("i-n1").getItemId());
        // the stand-in lacks n2: the notification is built from the message
        assertEquals("Pushed n2", posted("n2").extras.getString(Notification.EXTRA_TITLE));
        // The message without the sender key leaves no notification and no event of any type.
        assertNull(posted("n3"));
        assertFalse(server.events().stream().anyMatch(event -> "n3".equals(event.optString("notification"))));

        // opening the message-built notification fetches the notification first
        server.putNotification(notification("n2", NotificareNotification.TYPE_ALERT));
        // Sending the content intent fetches n2, now stored on the server, and starts an activity
        // with it as a parcelable extra. The title comes from the fetched document, not from the
        // push.
        posted("n2").contentIntent.send();
        NotificareNotification opened = nextStartedActivity().getParcelableExtra(Notificare.INTENT_EXTRA_NOTIFICATION);
        assertEquals("Title n2", opened.getTitle());
    }

    @Test
    public void openingThePostedNotificationShowsItAndLogsTheOpen() throws Exception {
        server.putNotification(notification("n1", NotificareNotification.TYPE_ALERT));
        server.putNotification(notification("n2", NotificareNotification.TYPE_URL_SCHEME)
                .put("content", new JSONArray().put(new JSONObject().put("type", "re.notifica.content.URL").put("data", "myapp://n2"))));
        server.putNotification(notification("n3", NotificareNotification.TYPE_ALERT)
                .put("actions", new JSONArray().put(new JSONObject().put("type", "re.notifica.action.Callback").put("label", "Reply").put("keyboard", true))));
        push("n1", true);
        push("n2", true);
        push("n3", true);
        waitFor(() -> posted("n1") != null && posted("n2") != null && posted("n3") != null && inboxItem("i-n1") != null && inboxItem("i-n2") != null);

        // n1 is an alert, so its content intent starts the NotificationOpened action. The test
        // hands that intent to AppActivity, which then starts NotificationActivity.
        posted("n1").contentIntent.send();
        Intent intent = nextStartedActivity();
        assertEquals(Notificare.INTENT_ACTION_NOTIFICATION_OPENED, intent.getAction());
        Robolectric.buildActivity(AppActivity.class, intent).create();
        assertEquals(NotificationActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Opening logs both an open and an influenced event and marks the inbox row read, with
        // status true.
        waitFor(() -> logged(NotificareEventLogger.EVENT_NOTIFICATION_OPEN, "n1") && logged(NotificareEventLogger.EVENT_NOTIFICATION_INFLUENCED, "n1")
                && inboxItem("i-n1").getStatus() == Boolean.TRUE);

        posted("n2").contentIntent.send();
        intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("myapp://n2", intent.getDataString());
        waitFor(() -> logged(NotificareEventLogger.EVENT_NOTIFICATION_OPEN, "n2") && logged(NotificareEventLogger.EVENT_NOTIFICATION_INFLUENCED, "n2")
                && inboxItem("i-n2").getStatus() == Boolean.TRUE);

        // the inline reply of a callback action sends the text as the reply
        Notification.Action reply = posted("n3").actions[0];
        // The text goes into a fill-in intent under the remote input's key, as the system does
        // when the user types. Sending the action intent with it gives the server one reply
        // carrying the action label and the text as data.message.
        Bundle results = new Bundle();
        results.putCharSequence(Notificare.INTENT_EXTRA_REPLY_TEXT, "Thanks");
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, results);
        reply.actionIntent.send(app, 0, fillIn);
        waitFor(() -> server.replies().size() == 1);
        assertEquals("Reply", server.replies().get(0).getString("label"));
        assertEquals("Thanks", server.replies().get(0).getJSONObject("data").getString("message"));
    }

    @Test
    public void linksOpenTheirTargetAndActionsTheLauncher() throws Exception {
        server.putLink("https://test.link/offer", "myapp://offer");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();

        // A link the server maps is resolved and its target started, and handleDynamicLinkIntent
        // returns true. An intent that is not a VIEW is not handled and returns false.
        assertTrue(activity.handleDynamicLinkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://test.link/offer"))));
        assertEquals("myapp://offer", nextStartedActivity().getDataString());
        assertFalse(activity.handleDynamicLinkIntent(new Intent(Intent.ACTION_MAIN)));
        // a link that starts the app: launched again, before the application info answers
        Notificare.shared().launch(app, properties());
        // Launching again leaves getApplicationInfo() null until the server answers, and the link
        // must still resolve in that window.
        assertNull(Notificare.shared().getApplicationInfo());
        assertTrue(activity.handleDynamicLinkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://test.link/offer"))));
        assertEquals("myapp://offer", nextStartedActivity().getDataString());

        // An action-received broadcast with a data URI ends in AppActivity, the launcher, started
        // with the same URI.
        Notificare.shared().sendIntentReceiverBroadcast(new Intent(Notificare.INTENT_ACTION_ACTION_RECEIVED).setData(Uri.parse("myapp://action")));
        Intent intent = nextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("myapp://action", intent.getDataString());
    }

    @Test
    public void playServicesErrorsReachTheResumedActivity() throws Exception {
        // Waits for the two device registrations made after launch, so the third one can only
        // follow the cancelled dialog.
        waitFor(() -> registrations() == 2);
        // Play services now reports a required update that the user can resolve. The error dialog
        // is a plain Dialog on the given activity, asked for with request code 9000.
        when(googleApiAvailability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        when(googleApiAvailability.isUserResolvableError(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)).thenReturn(true);
        when(googleApiAvailability.getErrorDialog(any(Activity.class), eq(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED), eq(9000)))
                .thenAnswer(invocation -> new Dialog(invocation.<Activity>getArgument(0)));

        // setup() drives the activity to resumed, where the availability error reaches it and the
        // dialog is shown.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Answering request code 9000 with RESULT_CANCELED leads to exactly one more /device
        // registration.
        activity.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        waitFor(() -> registrations() == 3);
    }
}
