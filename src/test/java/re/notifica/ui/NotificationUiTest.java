/*
 * Runs NotificationActivity with notifications of each type (alert, image, URL, rate and map) and
 * checks which fragment is shown and what it displays or starts. It also covers callback actions:
 * a plain reply, a typed reply, and a camera photo that is uploaded and then referenced in the
 * reply. Further tests cover a failing reply, an action type with no handler, a keyboard fragment
 * hosted outside the activity after an unreadable photo, and an inline reply sent without a
 * context. Every test opens through one helper, which records the activity and returns the inner
 * type fragment. Replies and uploads are read back from server.
 */
package re.notifica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import re.notifica.R;
import re.notifica.SdkTestCase;
import re.notifica.action.Callback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.notification.Alert;
import re.notifica.notification.Image;
import re.notifica.notification.Map;

public class NotificationUiTest extends SdkTestCase {

    /**
     * Set by open. container and the finishing checks read it, so open must run before either.
     */
    private NotificationActivity activity;

    @Before
    public void setUp() {
        launch();
    }

    private static NotificareNotification notification(String type, JSONArray content, JSONArray actions) throws Exception {
        // Types are given as short suffixes, such as Alert, and the full type string is built
        // here.
        return new NotificareNotification(new JSONObject().put("_id", "n1").put("type", "re.notifica.notification." + type)
                .put("message", "Hello").put("content", content).put("actions", actions));
    }

    private static JSONObject content(String type, Object data) throws Exception {
        return new JSONObject().put("type", "re.notifica.content." + type).put("data", data);
    }

    private static NotificareAction action(String type, boolean keyboard, boolean camera) throws Exception {
        // Every action is labelled Reply. keyboard and camera decide whether the reply needs typed
        // text, a photo, or nothing.
        return new NotificareAction(new JSONObject().put("type", "re.notifica.action." + type).put("label", "Reply")
                .put("keyboard", keyboard).put("camera", camera));
    }

    /** Opens the notification in the SDK's activity; returns the fragment of its type. */
    private Fragment open(NotificareNotification notification, NotificareAction action) {
        // The extras use literal keys. A null action shows the notification itself, while a given
        // action is run directly and skips the type fragment.
        Intent intent = new Intent(app, NotificationActivity.class)
                .putExtra("re.notifica.intent.extra.Notification", notification)
                .putExtra("re.notifica.intent.extra.Action", action);
        activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        waitFor(() -> true);
        // The type fragment sits two levels down: inside the activity's container fragment, in
        // that fragment's child container.
        return container().getChildFragmentManager().findFragmentById(R.id.notificare_notification_fragment_container);
    }

    private Fragment container() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.notificare_notification_activity_container);
    }

    @Test
    public void alertShowsTheActionsDialog() throws Exception {
        // The Callback action keeps the label Reply, and the Telephone action is relabelled Call.
        // The dialog lists labels in action order.
        JSONArray actions = new JSONArray().put(action("Callback", false, false).toJSONObject())
                .put(action("Telephone", false, false).toJSONObject().put("label", "Call"));
        assertTrue(open(notification("Alert", new JSONArray(), actions), null) instanceof Alert);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Reply", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Call", dialog.getListView().getAdapter().getItem(1));

        // With no actions the latest dialog shows the no-actions message instead of a list.
        open(notification("Alert", new JSONArray(), new JSONArray()), null);
        assertEquals(app.getString(R.string.notificare_action_error_no_actions),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void imageShowsEachImageFromTheApi() throws Exception {
        // Two Image contents mean two pager pages, each loading the image from its upload.
        Fragment fragment = open(notification("Image", new JSONArray().put(content("Image", upload())).put(content("Image", upload())), new JSONArray()), null);

        assertTrue(fragment instanceof Image);
        assertEquals(2, ((ViewPager) fragment.getView().findViewById(R.id.pager)).getAdapter().getCount());
        // The wait ends only when both image pages have a drawable, meaning both images were
        // loaded and decoded.
        waitFor(() -> container().getChildFragmentManager().getFragments().stream()
                .filter(page -> page instanceof ImageFragment && ((ImageView) page.getView()).getDrawable() != null).count() == 2);
    }

    @Test
    public void urlLoadsTheFirstUrlAndReportsNavigation() throws Exception {
        Fragment fragment = open(notification("URL", new JSONArray().put(content("URL", "https://example.com/a")), new JSONArray()), null);

        WebView web = fragment.getView().findViewById(R.id.web_view);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://example.com/a", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificare_notification_progress).getVisibility());
        client.onPageFinished(web, "https://example.com/a");
        assertEquals(View.GONE, activity.findViewById(R.id.notificare_notification_progress).getVisibility());
        // An http navigation stays in the WebView, so false is returned. The tel link is taken
        // over and started as an activity with that URI.
        assertTrue(!client.shouldOverrideUrlLoading(web, "https://example.com/b"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void rateOpensTheStoreAndFinishes() throws Exception {
        open(notification("Rate", new JSONArray(), new JSONArray()), null);

        // The rate type starts a market view for this app's package and finishes the activity
        // straight away.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapPutsOneMarkerPerMarkerContent() throws Exception {
        // Two Marker contents and one URL content are given. Only the markers may become map
        // markers.
        Fragment fragment = open(notification("Map", new JSONArray()
                .put(content("Marker", new JSONObject().put("latitude", 38.7).put("longitude", -9.1).put("title", "A")))
                .put(content("Marker", new JSONObject().put("latitude", 41.1).put("longitude", -8.6).put("title", "B")))
                .put(content("URL", "https://example.com")), new JSONArray()), null);
        GoogleMap map = mock(GoogleMap.class);
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));

        // CameraUpdateFactory is mocked statically, so the bounds passed to newLatLngBounds can be
        // captured without a real map.
        try (MockedStatic<CameraUpdateFactory> cameraUpdates = mockStatic(CameraUpdateFactory.class)) {
            ((Map) fragment).onMapReady(map);
            // The camera is only checked after a layout pass, so the layout is dispatched by hand.
            fragment.getView().getViewTreeObserver().dispatchOnGlobalLayout();

            ArgumentCaptor<MarkerOptions> markers = ArgumentCaptor.forClass(MarkerOptions.class);
            verify(map, times(2)).addMarker(markers.capture());
            assertEquals("A", markers.getAllValues().get(0).getTitle());
            assertEquals(41.1, markers.getAllValues().get(1).getPosition().latitude, 1e-9);
            ArgumentCaptor<LatLngBounds> bounds = ArgumentCaptor.forClass(LatLngBounds.class);
            cameraUpdates.verify(() -> CameraUpdateFactory.newLatLngBounds(bounds.capture(), any(Integer.class)));
            // The bounds span the two markers, from latitude 38.7 in the southwest to 41.1 in the
            // northeast.
            assertEquals(38.7, bounds.getValue().southwest.latitude, 1e-9);
            assertEquals(41.1, bounds.getValue().northeast.latitude, 1e-9);
            verify(map).moveCamera(any());
        }
    }

    @Test
    public void callbackActionWithoutInputSendsTheReply() throws Exception {
        open(notification("Alert", new JSONArray(), new JSONArray().put(action("Callback", false, false).toJSONObject())), null);

        // Item 0 is a callback with neither keyboard nor camera, so clicking it sends the reply at
        // once and finishes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> activity.isFinishing());
        // The reply carries the notification id, the action label and the device id.
        JSONObject reply = server.replies().get(0);
        assertEquals("n1", reply.getString("notification"));
        assertEquals("Reply", reply.getString("label"));
        assertEquals("token-1", reply.getString("deviceID"));
        assertEquals(app.getString(R.string.notificare_action_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyboardActionSendsTheTypedMessage() throws Exception {
        // A keyboard action passed directly shows the keyboard fragment instead of the alert.
        Fragment fragment = open(notification("Alert", new JSONArray(), new JSONArray()), action("Callback", true, false));

        assertTrue(fragment instanceof NotificationKeyboardFragment);
        ((EditText) fragment.getView().findViewById(R.id.notificare_callback_message)).setText("Yes please");
        fragment.getView().findViewById(R.id.notificare_send_button).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals("Yes please", server.replies().get(0).getJSONObject("data").getString("message"));
    }

    @Test
    public void failingReplyShowsTheFailure() throws Exception {
        // The next reply call fails with 500. The activity still finishes, shows the failure
        // toast, and no reply is recorded.
        server.failNext("/reply/", 500);
        Fragment fragment = open(notification("Alert", new JSONArray(), new JSONArray()), action("Callback", true, false));

        fragment.getView().findViewById(R.id.notificare_send_button).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(app.getString(R.string.notificare_action_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(server.replies().isEmpty());
    }

    @Test
    public void cameraActionUploadsThePhotoAndSendsTheReplyWithIt() throws Exception {
        // With camera set, the activity starts image capture with an output URI.
        open(notification("Alert", new JSONArray(), new JSONArray()), action("Callback", false, true));

        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes an image to the output URI and delivers RESULT_OK, as a camera app
        // saving the photo would.
        java.nio.file.Files.write(new File(photo.getPath()).toPath(), image("jpg"));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> true);

        Fragment fragment = container().getChildFragmentManager().findFragmentById(R.id.notificare_notification_fragment_container);
        // After the result, the fragment shows the photo as a preview before anything is sent.
        assertNotNull(((ImageView) fragment.getView().findViewById(R.id.notificare_callback_image)).getDrawable());
        fragment.getView().findViewById(R.id.notificare_send_button).performClick();
        waitFor(() -> activity.isFinishing());
        // Exactly one upload is expected. The reply's media field is the full upload URL built
        // from the base URL and that upload's key.
        String upload = server.uploads().keySet().iterator().next();
        assertEquals(server.baseUrl() + "/upload/" + upload, server.replies().get(0).getJSONObject("data").getString("media"));
    }

    @Test
    public void keyboardFragmentWithoutAParentSurvivesAnUnreadablePhotoAndSendsTheReply() throws Exception {
        // Invalid image data now fails to decode, so a photo that cannot be read can never become
        // a preview.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NotificareNotification notification = notification("Alert", new JSONArray(), new JSONArray());
        NotificationKeyboardFragment fragment = null;
        // Each fragment replaces the last inside a plain FragmentActivity, so none has a
        // NotificationActivity parent. Request code 100 comes with a camera action and 300 with a
        // keyboard-only one. Both point at a photo file that does not exist, and the 300 fragment
        // is the one left.
        for (int requestCode : new int[]{100, 300}) {
            fragment = new NotificationKeyboardFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("re.notifica.intent.extra.PendingResult", new NotificarePendingResult(requestCode,
                    Uri.fromFile(new File(app.getFilesDir(), "missing.jpg")), notification, action("Callback", true, requestCode == 100)));
            fragment.setArguments(arguments);
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        }

        ((EditText) fragment.getView().findViewById(R.id.notificare_callback_message)).setText("Yes please");
        fragment.getView().findViewById(R.id.notificare_send_button).performClick();
        // Waiting for the reply alone is not enough. The extra flush lets the fragment finish its
        // own work after the send.
        waitFor(() -> !server.replies().isEmpty());
        waitFor(() -> true);
        assertEquals("Yes please", server.replies().get(0).getJSONObject("data").getString("message"));
    }

    @Test
    public void actionWithoutHandlerFails() throws Exception {
        // A Telephone action given directly has no handler. The activity finishes and shows the
        // handler error text as a toast.
        open(notification("Alert", new JSONArray(), new JSONArray()), action("Telephone", false, false));

        waitFor(() -> activity.isFinishing());
        assertEquals("unimplemented action handler", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inlineReplyWithoutContextSendsTheText() throws Exception {
        // No context is given. The reply text is set beforehand, so handleAction sends it without
        // any fragment or activity.
        Callback callback = new Callback(null, notification("Alert", new JSONArray(), new JSONArray()), action("Callback", true, false));
        callback.setReplyText("Later");
        callback.handleAction(mock(re.notifica.NotificareCallback.class));

        waitFor(() -> !server.replies().isEmpty());
        assertEquals("Later", server.replies().get(0).getJSONObject("data").getString("message"));
    }
}
