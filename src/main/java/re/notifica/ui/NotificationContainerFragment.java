/*
 * Reads the notification from its arguments and adds a child fragment whose class is named after
 * the notification's type, possibly remapped by the service manager. It then either runs an action
 * passed in the arguments or shows an ActionDialog. Each action is run by a NotificationAction
 * class found by reflection from the action type. Its result either closes the screen, opens the
 * reply keyboard fragment, or launches the camera and keeps the pending result until
 * onActivityResult. Child fragments and the dialog report through the two callback interfaces this
 * class implements, and it forwards their events to the activity with the notification attached.
 */
package re.notifica.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.util.Log;

/**
 * Shows the fragment of the notification's type and runs the notification's actions. Built by
 * NotificareFragmentFactory; its activity must implement NotificationActivityCallback.
 */
public class NotificationContainerFragment extends Fragment implements NotificationFragmentCallback, ActionDialogCallback {

    private static final String TAG = NotificationContainerFragment.class.getSimpleName();

    /**
     * Host activity, cast in onCreate; every forwarded event goes through it, so onCreate must
     * have run first.
     */
    private NotificationActivityCallback callback;
    /**
     * Notification from the arguments; it is handed to the child fragment, to action handlers and
     * to every activity callback.
     */
    private NotificareNotification notification;

    /**
     * The camera's pending result while the camera app runs.
     */
    private NotificarePendingResult pendingResult;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The cast fails here with a clearer message when the host activity has another type,
            // rather than later at first use.
            callback = (NotificationActivityCallback) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException("activity must implement NotificationActivityCallback");
        }

        // The builder of this fragment parcels the notification under this key; the child fragment
        // below reads it under the same key.
        notification = getArguments().getParcelable("re.notifica.intent.extra.Notification");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notificare_notification_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After a recreation the child fragments are restored by the fragment manager.
        if (savedInstanceState != null) {
            // Returning early also skips the action step below, so a passed-in action or the
            // action dialog does not run again after a rotation.
            return;
        }

        // e.g. "re.notifica.notification.Alert" is shown by re.notifica.notification.Alert
        String className = "re.notifica.notification." + lastSegment(notification.getType());
        // When a service manager exists it may map the default class name to another handler
        // class; otherwise the default name is used.
        if (Notificare.shared().getServiceManager() != null) {
            className = Notificare.shared().getServiceManager().getNotificationHandlerClassName(className);
        }

        try {
            // The class must be a Fragment with a public no-argument constructor. Any failure in
            // lookup, construction or the cast goes to the catch, which only logs: the container
            // stays empty, but the action step still runs.
            Fragment fragment = (Fragment) Class.forName(className).getConstructor().newInstance();
            Bundle arguments = new Bundle();
            arguments.putParcelable("re.notifica.intent.extra.Notification", notification);
            fragment.setArguments(arguments);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.notificare_notification_fragment_container, fragment)
                    .commit();
            // With a type fragment in place the action bar may be hidden; the type fragment can
            // ask for it back through onNotificationFragmentShouldShowActionBar.
            callback.onNotificationFragmentCanHideActionBar(notification);
        } catch (Exception e) {
            Log.e(TAG, "no fragment for notification type " + notification.getType(), e);
        }

        // An action chosen before opening (e.g. from the system notification) runs at once;
        // otherwise the actions are offered.
        NotificareAction action = getArguments().getParcelable("re.notifica.intent.extra.Action");
        if (action != null) {
            handleAction(action);
        } else {
            ActionDialog.newInstance(notification).show(getChildFragmentManager(), "actions");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the camera request started by handleAction is answered here; other request codes
        // pass through. pendingResult is cleared on both outcomes, so a second result with the
        // same code is ignored.
        if (pendingResult != null && requestCode == pendingResult.getRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK means the camera finished writing to the pending result's image uri,
                // so the reply screen can use the photo.
                showReply(pendingResult);
            } else {
                callback.onNotificationFragmentActionCanceled(notification);
            }
            pendingResult = null;
        }
    }

    private static String lastSegment(String type) {
        // Returns the text after the last dot, or the whole string when there is no dot, because
        // lastIndexOf gives -1 and substring then starts at 0. For example
        // "re.notifica.action.Callback" gives "Callback".
        return type.substring(type.lastIndexOf('.') + 1);
    }

    /**
     * Runs the handler of the action's type, e.g. re.notifica.action.Callback for
     * "re.notifica.action.Callback". A type without a handler gets the base NotificationAction,
     * which fails.
     */
    private void handleAction(final NotificareAction action) {
        NotificationAction handler;
        try {
            // A handler class needs a public constructor taking Context, NotificareNotification
            // and NotificareAction in that order; only the type's last segment picks the class.
            handler = (NotificationAction) Class.forName("re.notifica.action." + lastSegment(action.getType()))
                    .getConstructor(Context.class, NotificareNotification.class, NotificareAction.class)
                    .newInstance(getActivity(), notification, action);
        } catch (Exception e) {
            Log.w(TAG, "no handler for action type " + action.getType());
            handler = new NotificationAction(getActivity(), notification, action);
        }

        // Progress starts before the handler runs; every branch of the callback below ends it
        // first, so it is already off while the camera runs.
        onNotificationFragmentStartProgress();

        handler.handleAction(new NotificareCallback<NotificarePendingResult>() {
            @Override
            public void onSuccess(NotificarePendingResult result) {
                onNotificationFragmentEndProgress();
                // A null result means the action needs no further input, so success is reported
                // and the screen closes.
                if (result == null) {
                    onNotificationFragmentActionSucceeded();
                    onNotificationFragmentFinished();
                } else if (result.getRequestCode() == 300) {
                    // Request code 300 goes straight to the reply fragment, with no camera step.
                    showReply(result);
                } else {
                    // 100 and 200: the camera writes the photo to the result's image uri first
                    pendingResult = result;
                    // The camera is started with the result's own request code, so
                    // onActivityResult can match it against pendingResult.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, result.getImageUri()), result.getRequestCode());
                }
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error handling action", error);
                onNotificationFragmentEndProgress();
                // A failure ends the same way as a success: report, then close the screen.
                onNotificationFragmentActionFailed(error.getMessage());
                onNotificationFragmentFinished();
            }
        });
    }

    private void showReply(NotificarePendingResult result) {
        // The replace transaction swaps the type fragment for the keyboard in the same container;
        // the pending result travels in the keyboard fragment's arguments.
        NotificationKeyboardFragment fragment = new NotificationKeyboardFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("re.notifica.intent.extra.PendingResult", result);
        fragment.setArguments(arguments);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.notificare_notification_fragment_container, fragment)
                .commit();
    }

    //region ActionDialogCallback

    @Override
    public void onActionDialogActionClick(int position) {
        // position indexes the notification's action list offered by the dialog; the chosen action
        // runs through the same path as one passed in the arguments.
        handleAction(notification.getActions().get(position));
    }

    @Override
    public void onActionDialogCancelClick() {
        // Cancel only reports and keeps the screen open, while close below finishes it.
        callback.onNotificationFragmentActionCanceled(notification);
    }

    @Override
    public void onActionDialogCloseClick() {
        callback.onNotificationFragmentFinished();
    }

    //endregion

    //region NotificationFragmentCallback

    @Override
    public void onNotificationFragmentFinished() {
        // The methods in this region add the notification to each child event before passing it to
        // the activity.
        callback.onNotificationFragmentFinished();
    }

    @Override
    public void onNotificationFragmentStartActivity(Intent intent) {
        // The intent is started from this fragment. An ActivityNotFoundException thrown here
        // reaches the caller, and NotificationWebViewClient catches it.
        startActivity(intent);
    }

    @Override
    public void onNotificationFragmentShouldShowActionBar() {
        callback.onNotificationFragmentShouldShowActionBar(notification);
    }

    @Override
    public void onNotificationFragmentStartProgress() {
        callback.onNotificationFragmentStartProgress(notification);
    }

    @Override
    public void onNotificationFragmentEndProgress() {
        callback.onNotificationFragmentEndProgress(notification);
    }

    @Override
    public void onNotificationFragmentActionSucceeded() {
        callback.onNotificationFragmentActionSucceeded(notification);
    }

    @Override
    public void onNotificationFragmentActionFailed(String message) {
        callback.onNotificationFragmentActionFailed(notification, message);
    }

    //endregion
}
