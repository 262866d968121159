package re.notifica.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;

/**
 * Dialog fragment that shows as a dialog the actions for a notifications.
 */
public class ActionDialog extends DialogFragment {

    protected static final String TAG = "ActionDialog";

    /**
     * The same key is used when saving in onSaveInstanceState and restoring in onCreate.
     */
    private static final String SAVED_INSTANCE_NOTIFICATION = "re.notifica.ui.fragment.Notification";

    /*
     * Notification for which to execute the action.
     *
     */
    private NotificareNotification notification;

    private ActionDialogCallback callback;

    /**
     * Gets an instance of the initialized fragment
     *
     * @param notification The notification object which actions to display.
     * @return The initialized fragment.
     */
    public static ActionDialog newInstance(final NotificareNotification notification) {
        final ActionDialog fragment = new ActionDialog();
        fragment.setNotification(notification);
        return fragment;
    }

    /**
     * Sets the notification for which to execute the action.
     *
     * @param notification The action related notification.
     */
    public void setNotification(final NotificareNotification notification) {
        this.notification = notification;
    }

    /**
     * Gets the notification for which to execute the action.
     *
     * @return The action related notification.
     */
    public NotificareNotification getNotification() {
        return notification;
    }

    //region DialogFragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            // Restores the notification after recreation, because the value given to
            // setNotification is not kept across it.
            this.notification = savedInstanceState.getParcelable(SAVED_INSTANCE_NOTIFICATION);

        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        try {
            // The parent fragment must implement ActionDialogCallback. A failed cast is rethrown
            // with a message that names the required interface.
            callback = (ActionDialogCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("parent fragment must implement ActionDialogCallback");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // With no actions, a message replaces the list. The cancel and close buttons are added in
        // either case.
        if (notification.getActions().size() > 0) {

            final List<String> items = new ArrayList<>(notification.getActions().size());

            for (final NotificareAction action : notification.getActions()) {
                items.add(action.getLocalizedLabel(getContext()));
            }

            // Labels are added in action order, so the position passed to the callback is an index
            // into notification.getActions().
            builder.setItems(items.toArray(new String[notification.getActions().size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int position) {
                    callback.onActionDialogActionClick(position);
                }
            });

        } else {

            builder.setMessage(R.string.notificare_action_error_no_actions);
        }

        // Cancel (neutral) and close (negative) report through separate callback methods.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                callback.onActionDialogCancelClick();
            }
        });
        builder.setNegativeButton(R.string.notificare_action_dialog_close, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                callback.onActionDialogCloseClick();
            }
        });

        return builder.create();
    }

    //endregion

    //region Fragment

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable(SAVED_INSTANCE_NOTIFICATION, notification);
    }

    //endregion
}
