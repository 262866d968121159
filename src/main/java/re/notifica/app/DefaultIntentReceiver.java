/*
 * Default reactions to the SDK's broadcast events. A received message is logged, stored in the
 * inbox, fetched in full and shown as a system notification, with an image when an attachment
 * loads. An opened notification is routed by kind: callback actions run through an action handler,
 * URL-scheme notifications start a VIEW activity, Notificare passes open in the passbook manager,
 * other known types go to the default open handler and unknown ones to the default activity, each
 * logging open events and marking the inbox item. Beacon, passbook and service-error events are
 * forwarded to the matching SDK managers or only logged.
 */
package re.notifica.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Date;
import java.util.List;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.NotificarePassbookManager;
import re.notifica.action.Callback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareContent;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.passbook.Passbook;
import re.notifica.util.AssetLoader;
import re.notifica.util.Log;

public class DefaultIntentReceiver extends BaseIntentReceiver {

    private static final String TAG = DefaultIntentReceiver.class.getSimpleName();

    /**
     * Starts the app's launcher activity with the ServicesError action and the code as an extra;
     * an app without a launcher intent gets nothing.
     */
    protected void launchMainActivityWithErrorIntent(int errorCode) {

        Intent intent = Notificare.shared().getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(Notificare.shared().getApplicationContext().getPackageName());
        if (intent != null) {
            intent.setAction("re.notifica.intent.action.ServicesError");
            intent.putExtra("re.notifica.intent.extra.ErrorCode", errorCode);
            Notificare.shared().getApplicationContext().startActivity(intent);
        }

    }

    @Override
    public void onReady() {

        // Notifications are enabled on every ready event, while location updates are switched on
        // only when the SDK already reports them enabled.
        Notificare.shared().enableNotifications();

        if (Notificare.shared().isLocationUpdatesEnabled()) {
            Notificare.shared().enableLocationUpdates();
        }

    }

    @Override
    public void onNotificationReceived(final NotificareRemoteMessage message) {

        Log.i(TAG, "Notification received");

        Notificare.shared().getEventLogger().logReceiveNotification(message.getId());

        // The inbox item built from the message alone is stored before the fetch, so the message
        // reaches the inbox even if fetching fails; this same item is the one later passed to the
        // SDK listeners.
        final NotificareInboxItem inboxItem = new NotificareInboxItem(message);
        addToInbox(inboxItem);

        Notificare.shared().fetchNotification(message.getId(), new NotificareCallback<NotificareNotification>() {

            @Override
            public void onSuccess(final NotificareNotification notification) {

                // A null notification ends handling silently, with no second inbox item and no
                // system notification.
                if (notification != null) {

                    // Rebuilt with the fetched notification under the message's inbox item id; an
                    // expiry of zero or less means no expiry, so getExpires() == 0 gives null.
                    NotificareInboxItem item = new NotificareInboxItem(
                            message.getInboxItemId(),
                            notification,
                            false,
                            new Date(message.getSentTime()),
                            message.getVisible(),
                            message.getExpires() > 0 ? new Date(message.getExpires()) : null);

                    DefaultIntentReceiver.this.addToInbox(item);

                    if (message.shouldNotify()) {

                        // Only the first attachment is loaded; if the image fails, the
                        // notification is still shown without it.
                        if (notification.getAttachments() != null && notification.getAttachments().size() > 0) {

                            AssetLoader.loadImage(notification.getAttachments().get(0).getUri(), new NotificareCallback<Bitmap>() {

                                @Override
                                public void onSuccess(Bitmap attachment) {
                                    generateNotification(notification, message, attachment);
                                }

                                @Override
                                public void onError(NotificareError e) {
                                    generateNotification(notification, message);
                                }

                            });

                        } else {
                            generateNotification(notification, message);
                        }

                        // Runs right after the image load starts, so listeners can hear of the
                        // notification before the image-backed system notification is posted.
                        Notificare.shared().onNotificationReceived(notification, inboxItem, message);

                    }

                }

            }

            @Override
            public void onError(NotificareError error) {

                Log.e(TAG, "Error fetching notification", error);

                // On a failed fetch the system notification is built from the message alone, with
                // a null notification and the message's own attachment.
                if (message.shouldNotify()) {

                    if (message.getAttachment() != null) {

                        AssetLoader.loadImage(message.getAttachment().getUri(), new NotificareCallback<Bitmap>() {

                            @Override
                            public void onSuccess(Bitmap attachment) {
                                generateNotification(null, message, attachment);
                            }

                            @Override
                            public void onError(NotificareError e) {
                                generateNotification(null, message);
                            }

                        });

                    } else {
                        generateNotification(null, message);
                    }

                    // Listeners are told only when the message-based inbox item carries a
                    // notification.
                    if (inboxItem.getNotification() != null) {
                        Notificare.shared().onNotificationReceived(inboxItem.getNotification(), inboxItem, message);
                    }

                }

            }

        });

    }

    @Override
    public void onNotificationOpened(final NotificareNotification notification, final String inboxItemId, final NotificareAction action, final CharSequence replyText) {

        Log.i(TAG, "Notification opened");

        // Only callback actions that don't use the camera go to the action handler, and keyboard
        // actions go there only once reply text exists. A keyboard action with null replyText
        // falls through to the plain open path below.
        if (action != null && action.getType().equals(NotificareAction.ACTION_TYPE_CALLBACK) && !action.getCamera() && !(action.getKeyboard() && replyText == null)) {

            try {

                // Construction or dispatch failures are caught and logged, so no open event is
                // recorded for them.
                Callback actionHandler = new Callback(null, notification, action);
                actionHandler.setReplyText(replyText);

                actionHandler.handleAction(new NotificareCallback<NotificarePendingResult>() {

                    @Override
                    public void onSuccess(NotificarePendingResult result) {

                        Log.i(TAG, "action handled successfully");

                        // Open events and the inbox mark are recorded only after the action
                        // succeeds; on error only the failure is logged.
                        Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notification.getNotificationId());
                        Notificare.shared().getEventLogger().logOpenNotification(notification.getNotificationId());

                        if (inboxItemId != null) {
                            Notificare.shared().getInboxManager().markItemLocal(inboxItemId);
                        }

                    }

                    @Override
                    public void onError(NotificareError error) {
                        Log.e(TAG, "error handling action", error);
                    }

                });

            } catch (Exception e) {
                Log.e(TAG, "error instantiating Action Handler", e);
            }

        } else { // plain notification

            // Closes the notification shade before an activity is started.
            Notificare.shared().getApplicationContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

            if (notification.getType().equals(NotificareNotification.TYPE_URL_SCHEME)) {

                List<NotificareContent> urlContent = notification.getContent("re.notifica.content.URL");

                // With no URL content the default activity is launched and no open event is
                // logged.
                if (urlContent.size() > 0) {

                    final Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse((String) urlContent.get(0).getData()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Restricting the VIEW intent to this app first lets its own handler take the
                    // URL, and only that case logs the influenced event. Otherwise any app may
                    // handle it; if none can, nothing starts but the open is still logged.
                    intent.setPackage(Notificare.shared().getApplicationContext().getPackageName());

                    if (intent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager()) != null) {
                        Notificare.shared().getApplicationContext().startActivity(intent);

                        Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notification.getNotificationId());
                    } else {
                        intent.setPackage(null);
                        if (intent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager()) != null) {
                            Notificare.shared().getApplicationContext().startActivity(intent);
                        }
                    }

                    Notificare.shared().getEventLogger().logOpenNotification(notification.getNotificationId());

                    onNotificationOpenRegistered(notification, false);
                    if (inboxItemId != null) {
                        Notificare.shared().getInboxManager().markItemLocal(inboxItemId);
                    }

                } else {
                    launchDefaultActivity();
                }

            } else {
                // by default, launch Activity with NotificationOpenedIntent
                Intent launchIntent = new Intent()
                        .setAction("re.notifica.intent.action.NotificationOpened")
                        .putExtra("re.notifica.intent.extra.Notification", notification)
                        .putExtra("re.notifica.intent.extra.InboxItemId", inboxItemId)
                        .putExtra("re.notifica.intent.extra.Action", action)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setPackage(Notificare.shared().getApplicationContext().getPackageName());

                // shouldHandleNotification decides between the SDK's own handling and
                // handleCustomOpenNotification, which receives the same launch intent.
                if (shouldHandleNotification(launchIntent)) {

                    // Handle Notificare Notification types that are available by default and can be handled by the Notificare SDK

                    if (notification.hasKnownType() && !notification.getType().equals(NotificareNotification.TYPE_NONE)) {

                        if (NotificarePassbookManager.isNotificarePassbook(notification)) { // Notificare passbook notification, handle internally

                            try {
                                // The pass id is the last slash-separated segment of the first
                                // content's data, so a value like a/b/c yields c. Empty content or
                                // non-string data is caught below, and then nothing is opened or
                                // logged.
                                String data = (String) notification.getContent().get(0).getData();

                                String[] parts = data.split("/");

                                String passbookId = parts[parts.length - 1];

                                Notificare.shared().getPassbookManager().open(passbookId);

                                Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notification.getNotificationId());
                                Notificare.shared().getEventLogger().logOpenNotification(notification.getNotificationId());

                                onNotificationOpenRegistered(notification, true);
                                if (inboxItemId != null) {
                                    Notificare.shared().getInboxManager().markItemLocal(inboxItemId);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "Couldn't parse Passbook ID", e);
                            }

                        } else {
                            handleDefaultOpenNotification(launchIntent);
                        }

                    } else { // notification type is not handled by this SDK

                        // Unknown types and TYPE_NONE still open the default activity and count as
                        // both opened and influenced.
                        Log.w(TAG, "Notification opened that will not be handled by this SDK");

                        launchDefaultActivity();

                        Notificare.shared().getEventLogger().logOpenNotification(notification.getNotificationId());
                        Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notification.getNotificationId());

                        onNotificationOpenRegistered(notification, false);
                        if (inboxItemId != null) {
                            Notificare.shared().getInboxManager().markItemLocal(inboxItemId);
                        }

                    }


                } else {
                    handleCustomOpenNotification(launchIntent);
                }

            }

        }

    }

    @Override
    public void onRelevanceNotificationOpened(Passbook passbook) {

        Log.i(TAG, "PassbookRelevance notification opened.");
        Notificare.shared().getApplicationContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        // Relevance and update notifications open the same pass viewer.
        Notificare.shared().getPassbookManager().launchViewer(passbook);

    }

    @Override
    public void onRelevanceNotificationDeleted(Passbook passbook) {

        Log.i(TAG, "PassbookRelevance notification deleted");
        // Deleting a relevance notification is reported to the passbook manager; deleting an
        // update notification below is only logged.
        Notificare.shared().getPassbookManager().onNotificationDeleted(passbook);

    }

    @Override
    public void onPassbookUpdateNotificationOpened(Passbook passbook) {

        Log.i(TAG, "PassbookUpdate notification opened.");
        Notificare.shared().getApplicationContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        Notificare.shared().getPassbookManager().launchViewer(passbook);

    }

    @Override
    public void onPassbookUpdateNotificationDeleted(Passbook passbook) {

        Log.i(TAG, "PassbookUpdate notification deleted");

    }

    @Override
    public void onActionReceived(Uri data) {

        // Delivers the action's URI to the app's launcher activity; nothing happens if the package
        // has no launch intent.
        Intent intent = Notificare.shared().getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(Notificare.shared().getApplicationContext().getPackageName());
        if (intent != null) {
            intent.setData(data);
            Notificare.shared().getApplicationContext().startActivity(intent);
        }

    }

    @Override
    public void onBeaconRegionEnter(NotificareBeacon beacon) {

        Log.d(TAG, "onBeaconRegionEnter called");

        // The trigger runs asynchronously and its result is only logged; pass relevance is updated
        // right away without waiting for it.
        Notificare.shared().trigger("re.notifica.trigger.beacon.Enter", beacon.getBeaconId(), new NotificareCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean results) {
                Log.i(TAG, "Triggered beacon enter");
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Error triggering beacon enter", error);
            }

        });

        // Pass relevance is refreshed only when the passbook manager exists; entry passes the
        // beacon, while exit uses the argument-free update.
        if (Notificare.shared().getPassbookManager() != null) {
            Notificare.shared().getPassbookManager().updateRelevantPasses(beacon);
        }

    }

    @Override
    public void onBeaconRegionExit(NotificareBeacon beacon) {

        Log.d(TAG, "onBeaconRegionExit called");

        Notificare.shared().trigger("re.notifica.trigger.beacon.Exit", beacon.getBeaconId(), new NotificareCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean results) {
                Log.i(TAG, "Triggered beacon exit");
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Error triggering beacon exit", error);
            }

        });

        if (Notificare.shared().getPassbookManager() != null) {
            Notificare.shared().getPassbookManager().updateRelevantPasses();
        }

    }

    @Override
    public void onPassbookRelevanceStarted(Passbook passbook, String relevantText) {

        Log.d(TAG, "PassbookRelevance started for pass " + passbook.getSerialNumber());
        // Posts the relevance notification with the SDK's relevance icon and the pass's relevant
        // text.
        generateRelevanceNotification(Notificare.shared().getRelevanceIcon(), passbook, relevantText);

    }

    @Override
    public void onPassbookRelevanceEnded(Passbook passbook) {

        Log.d(TAG, "PassbookRelevance ended for pass " + passbook.getSerialNumber());
        // Cancels the relevance notification by the tag the SDK derives from this pass.
        Notificare.shared().cancelNotification(Notificare.shared().getRelevanceNotificationTag(passbook));

    }

    @Override
    public void onPassbookUpdated(Passbook passbook, String updateMessage) {

        Log.d(TAG, "Passbook " + passbook.getSerialNumber() + " was updated");
        generatePassbookUpdateNotification(Notificare.shared().getRelevanceIcon(), passbook, updateMessage);

    }

    @Override
    public void onBeaconStopForegroundScan() {
        Log.d(TAG, "Stop beacon foreground scan");
        // Ends beacon foreground scanning by disabling the SDK's foreground beacon service.
        Notificare.shared().disableBeaconForegroundService();
    }

    @Override
    public void onServicesError(int errorCode) {

        // Only logs, choosing the message by foreground state; no dialog or recovery is started.
        if (Notificare.shared().isForeground()) {
            Log.w(TAG, "Services error occurred while in foreground, maybe show dialog in activity?");
        } else {
            Log.w(TAG, "Services error occurred while in background, maybe log or take other action in background");
        }

    }

}
