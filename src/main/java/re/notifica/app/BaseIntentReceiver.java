/*
 * Receives the SDK's broadcasts and turns each action into a call to an overridable hook, passing
 * the payload taken from the intent extras. An opened notification that carries only its remote
 * message is fetched first, and the hook runs when the fetch returns. The protected helpers let
 * subclasses post a system notification for a push, with inline reply buttons, or for a pass, add
 * inbox items and open the app. Every notification goes to one channel, created on first use on
 * Android O and later. Each notification is keyed by a string tag, so posting again with the same
 * tag replaces it. Taps and dismissals are sent as broadcasts to the app's own package, with the
 * same action names that onReceive dispatches on.
 */
package re.notifica.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.passbook.Passbook;
import re.notifica.util.Log;

/**
 * Dispatches the SDK's broadcasts to the on… methods, which do nothing here; subclasses override them.
 */
public class BaseIntentReceiver extends BroadcastReceiver {

    private static final String TAG = BaseIntentReceiver.class.getSimpleName();

    /**
     * This is the single channel every notification from this class is posted on. Changing it
     * makes getNotificationManager create a new channel, and the old one keeps its user settings.
     */
    private static final String CHANNEL_ID = "re.notifica.channel.Default";
    /**
     * The name is set only when the channel is created, because creation runs only if the channel
     * is missing. A changed name therefore reaches new installs only.
     */
    private static final String CHANNEL_NAME = "Notifications";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts without an action are dropped here, because a switch on a null String would
        // throw.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case Notificare.INTENT_ACTION_READY:
                onReady();
                break;
            case Notificare.INTENT_ACTION_NOTIFICATION_RECEIVED:
                // Extras are read with the SDK's keys. A missing extra reaches the hook as null.
                onNotificationReceived(intent.getParcelableExtra(Notificare.INTENT_EXTRA_REMOTE_MESSAGE));
                break;
            case Notificare.INTENT_ACTION_NOTIFICATION_OPENED:
                handleNotificationOpened(intent);
                break;
            case Notificare.INTENT_ACTION_RELEVANCE_NOTIFICATION_OPENED:
                onRelevanceNotificationOpened(intent.getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK));
                break;
            case Notificare.INTENT_ACTION_RELEVANCE_NOTIFICATION_DELETED:
                onRelevanceNotificationDeleted(intent.getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK));
                break;
            case Notificare.INTENT_ACTION_PASSBOOK_UPDATE_NOTIFICATION_OPENED:
                onPassbookUpdateNotificationOpened(intent.getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK));
                break;
            case Notificare.INTENT_ACTION_PASSBOOK_UPDATE_NOTIFICATION_DELETED:
                onPassbookUpdateNotificationDeleted(intent.getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK));
                break;
            case Notificare.INTENT_ACTION_ACTION_RECEIVED:
                onActionReceived(intent.getData());
                break;
            case Notificare.INTENT_ACTION_BEACON_REGION_ENTER:
                onBeaconRegionEnter(intent.getParcelableExtra(Notificare.INTENT_EXTRA_BEACON));
                break;
            case Notificare.INTENT_ACTION_BEACON_REGION_EXIT:
                onBeaconRegionExit(intent.getParcelableExtra(Notificare.INTENT_EXTRA_BEACON));
                break;
            case Notificare.INTENT_ACTION_PASSBOOK_RELEVANCE_STARTED:
                // Relevance start and pass update also carry a text extra next to the pass, which
                // is null when absent.
                onPassbookRelevanceStarted(intent.getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK), intent.getStringExtra(Notificare.INTENT_EXTRA_TEXT));
                break;
            case Notificare.INTENT_ACTION_PASSBOOK_RELEVANCE_ENDED:
                onPassbookRelevanceEnded(intent.getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK));
                break;
            case Notificare.INTENT_ACTION_PASSBOOK_UPDATED:
                onPassbookUpdated(intent.getParcelableExtra(Notificare.INTENT_EXTRA_PASSBOOK), intent.getStringExtra(Notificare.INTENT_EXTRA_TEXT));
                break;
            case Notificare.INTENT_ACTION_BEACON_STOP_FOREGROUND_SCAN:
                onBeaconStopForegroundScan();
                break;
            case Notificare.INTENT_ACTION_SERVICES_ERROR:
                // A missing error code arrives as 0.
                onServicesError(intent.getIntExtra(Notificare.INTENT_EXTRA_ERROR_CODE, 0));
                break;
            default:
                // Unknown actions are only logged, and no hook is called.
                Log.w(TAG, "Unknown action " + intent.getAction());
        }

    }

    /**
     * Collects the inbox item id, the tapped action and any reply text, then calls
     * onNotificationOpened with the full notification. When the intent holds only the remote
     * message, the notification is fetched by the message id.
     */
    private void handleNotificationOpened(Intent intent) {

        final String inboxItemId = intent.getStringExtra(Notificare.INTENT_EXTRA_INBOX_ITEM_ID);
        final NotificareAction action = intent.getParcelableExtra(Notificare.INTENT_EXTRA_ACTION);
        // Text typed into an inline reply arrives through the RemoteInput results under
        // INTENT_EXTRA_REPLY_TEXT. Without results, a plain extra with the same key is used, so
        // replyText may be null.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        final CharSequence replyText = results != null
                ? results.getCharSequence(Notificare.INTENT_EXTRA_REPLY_TEXT)
                : intent.getCharSequenceExtra(Notificare.INTENT_EXTRA_REPLY_TEXT);

        NotificareNotification notification = intent.getParcelableExtra(Notificare.INTENT_EXTRA_NOTIFICATION);
        if (notification != null) {
            onNotificationOpened(notification, inboxItemId, action, replyText);
            return;
        }

        // A notification built from the message alone: fetch the notification first.
        NotificareRemoteMessage message = intent.getParcelableExtra(Notificare.INTENT_EXTRA_REMOTE_MESSAGE);
        // Without either extra there is nothing to open, and no hook is called.
        if (message == null) {
            return;
        }
        // The result comes through the callback, so the hook may run after onReceive has returned.
        // The inbox id, action and reply are captured as finals for it.
        Notificare.shared().fetchNotification(message.getId(), new NotificareCallback<NotificareNotification>() {

            @Override
            public void onSuccess(NotificareNotification result) {
                onNotificationOpened(result, inboxItemId, action, replyText);
            }

            @Override
            public void onError(NotificareError error) {
                // On failure the open is only logged, and onNotificationOpened is not called.
                Log.e(TAG, "Error fetching opened notification", error);
            }

        });

    }

    public void onReady() {
    }

    public void onNotificationReceived(NotificareRemoteMessage message) {
    }

    /**
     * The inbox item id, action and reply text may each be null when the intent lacks them. A
     * plain tap has no action.
     */
    public void onNotificationOpened(NotificareNotification notification, String inboxItemId, NotificareAction action, CharSequence replyText) {
    }

    public void onRelevanceNotificationOpened(Passbook passbook) {
    }

    public void onRelevanceNotificationDeleted(Passbook passbook) {
    }

    public void onPassbookUpdateNotificationOpened(Passbook passbook) {
    }

    public void onPassbookUpdateNotificationDeleted(Passbook passbook) {
    }

    public void onActionReceived(Uri data) {
    }

    public void onBeaconRegionEnter(NotificareBeacon beacon) {
    }

    public void onBeaconRegionExit(NotificareBeacon beacon) {
    }

    public void onPassbookRelevanceStarted(Passbook passbook, String relevantText) {
    }

    public void onPassbookRelevanceEnded(Passbook passbook) {
    }

    public void onPassbookUpdated(Passbook passbook, String updateMessage) {
    }

    public void onBeaconStopForegroundScan() {
    }

    public void onServicesError(int errorCode) {
    }

    /**
     * Called once an opened notification was handled; handled is true when the SDK showed it.
     */
    public void onNotificationOpenRegistered(NotificareNotification notification, boolean handled) {
        Log.d(TAG, "Notification open registered, handled: " + handled);
    }

    protected void addToInbox(NotificareInboxItem item) {
        // Delegates to the shared SDK instance's inbox manager.
        Notificare.shared().getInboxManager().addItem(item);
    }

    protected void generateNotification(NotificareNotification notification, NotificareRemoteMessage message) {
        // Same as the three-argument form with no picture, so the plain layout is used.
        generateNotification(notification, message, null);
    }

    /**
     * Posts the system notification tagged with the notification id. Without a notification the
     * message's own texts are shown, and the message travels in the content intent.
     */
    protected void generateNotification(NotificareNotification notification, NotificareRemoteMessage message, Bitmap bitmap) {

        // message is required even when a notification is given, because its inbox item id is
        // always read below. The tag is the notification id, or the message id without a
        // notification. The tag keys the posted notification, and its hashCode is the content
        // PendingIntent's request code. Reposting the same id therefore replaces both the
        // notification and, through FLAG_UPDATE_CURRENT, the intent's extras.
        Context context = Notificare.shared().getApplicationContext();
        String tag = notification != null ? notification.getNotificationId() : message.getId();
        String title = notification != null ? notification.getTitle() : message.getTitle();
        String text = notification != null ? notification.getMessage() : message.getMessage();

        Intent intent = new Intent(Notificare.INTENT_ACTION_NOTIFICATION_OPENED)
                .setPackage(context.getPackageName())
                .putExtra(Notificare.INTENT_EXTRA_INBOX_ITEM_ID, message.getInboxItemId());
        if (notification != null) {
            intent.putExtra(Notificare.INTENT_EXTRA_NOTIFICATION, notification);
        } else {
            intent.putExtra(Notificare.INTENT_EXTRA_REMOTE_MESSAGE, message);
        }

        // Falls back to the SDK's own drawable when the app's manifest sets no icon, which reads
        // as 0.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : R.drawable.notificare_ic_relevance;

        NotificationCompat.Builder builder = createBuilder(context, icon, title, text)
                .setContentIntent(PendingIntent.getBroadcast(context, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (bitmap != null) {
            // With a picture, the expanded view shows it and repeats the text as the summary line.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(text));
        }

        // A callback action that needs text only is answered inline from the notification.
        if (notification != null) {
            // On Android 12 and later, inline reply needs a mutable PendingIntent so the system
            // can add the typed text to it. Older versions use only FLAG_UPDATE_CURRENT.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            for (NotificareAction action : notification.getActions()) {
                if (NotificareAction.ACTION_TYPE_CALLBACK.equals(action.getType()) && action.getKeyboard() && !action.getCamera()) {
                    // Copies the content intent, so a button press carries the same notification
                    // and inbox id plus the chosen action.
                    Intent actionIntent = new Intent(intent).putExtra(Notificare.INTENT_EXTRA_ACTION, action);
                    // The request code hashes the tag plus the label, for example "abc" + "Reply"
                    // hashes "abcReply", so each button gets its own PendingIntent. Two actions
                    // with the same label would map to one PendingIntent, which carries the later
                    // action.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (tag + action.getLabel()).hashCode(), actionIntent, flags);
                    builder.addAction(new NotificationCompat.Action.Builder(0, action.getLabel(), pendingIntent)
                            .addRemoteInput(new RemoteInput.Builder(Notificare.INTENT_EXTRA_REPLY_TEXT).setLabel(action.getLabel()).build())
                            .build());
                }
            }
        }

        // Posted with the tag and id 0, so only the tag tells notifications apart.
        getNotificationManager(context).notify(tag, 0, builder.build());

    }

    /**
     * Opens the app's launcher activity; an app without one is left alone.
     */
    protected void launchDefaultActivity() {
        Context context = Notificare.shared().getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK is required because the start comes from the application context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * True when an activity of the app takes the NotificationOpened intent.
     */
    protected boolean shouldHandleNotification(Intent intent) {
        // Only looks for a matching activity; nothing is started here.
        return intent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager()) != null;
    }

    /**
     * Starts the app's activity; its handleNotificationOpenedIntent shows the notification and logs
     * the open (Notificare.openNotification).
     */
    protected void handleDefaultOpenNotification(Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting from a non-activity context, so
        // the caller must have set it on the intent.
        Notificare.shared().getApplicationContext().startActivity(intent);
        // Reported as handled as soon as the activity is started. The notification passed on is
        // the intent's notification extra, which is null if absent.
        onNotificationOpenRegistered(intent.getParcelableExtra(Notificare.INTENT_EXTRA_NOTIFICATION), true);
    }

    /**
     * No activity of the app takes the intent: override to handle it; by default the app is opened.
     */
    protected void handleCustomOpenNotification(Intent intent) {
        launchDefaultActivity();
    }

    protected void generateRelevanceNotification(int icon, Passbook passbook, String relevantText) {
        // Relevance and pass update notifications differ only in the actions their tap and
        // dismissal broadcast.
        generatePassbookNotification(icon, passbook, relevantText,
                Notificare.INTENT_ACTION_RELEVANCE_NOTIFICATION_OPENED, Notificare.INTENT_ACTION_RELEVANCE_NOTIFICATION_DELETED);
    }

    protected void generatePassbookUpdateNotification(int icon, Passbook passbook, String message) {
        generatePassbookNotification(icon, passbook, message,
                Notificare.INTENT_ACTION_PASSBOOK_UPDATE_NOTIFICATION_OPENED, Notificare.INTENT_ACTION_PASSBOOK_UPDATE_NOTIFICATION_DELETED);
    }

    /**
     * One notification per pass, tagged with the pass's relevance tag.
     */
    private void generatePassbookNotification(int icon, Passbook passbook, String text, String openedAction, String deletedAction) {

        Context context = Notificare.shared().getApplicationContext();
        // The SDK supplies the tag per pass, so a new notice for the same pass replaces the
        // previous one.
        String tag = Notificare.shared().getRelevanceNotificationTag(passbook);

        Intent openedIntent = new Intent(openedAction).setPackage(context.getPackageName()).putExtra(Notificare.INTENT_EXTRA_PASSBOOK, passbook);
        Intent deletedIntent = new Intent(deletedAction).setPackage(context.getPackageName()).putExtra(Notificare.INTENT_EXTRA_PASSBOOK, passbook);

        // The tap and delete intents share the tag's hashCode as request code. They stay separate
        // PendingIntents because their actions differ. The title is the app's name.
        NotificationCompat.Builder builder = createBuilder(context, icon, Notificare.shared().getApplicationName(), text)
                .setContentIntent(PendingIntent.getBroadcast(context, tag.hashCode(), openedIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(context, tag.hashCode(), deletedIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        getNotificationManager(context).notify(tag, 0, builder.build());

    }

    private NotificationCompat.Builder createBuilder(Context context, int icon, CharSequence title, CharSequence text) {
        // Every notification from this class is built here: it uses CHANNEL_ID and is
        // auto-cancelled, so a tap also removes it.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }

    private NotificationManager getNotificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. An existing channel, with any settings the user
        // changed, is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

}
