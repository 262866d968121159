/*
 * Hosts a Google map for a notification: onCreate takes the parent fragment as the callback and
 * the notification from the arguments, and stores both in protected fields.
 */
package re.notifica.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.SupportMapFragment;

import re.notifica.model.NotificareNotification;

public class NotificationMapFragment extends SupportMapFragment {

    protected NotificationFragmentCallback callback;
    protected NotificareNotification notification;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A null parent leaves callback null; a parent of another type is rethrown with a
            // clearer message.
            callback = (NotificationFragmentCallback) getParentFragment();
        } catch (ClassCastException ex) {
            throw new ClassCastException("parent fragment must implement NotificationFragmentCallback");
        }

        if (getArguments() != null) {
            notification = getArguments().getParcelable("re.notifica.intent.extra.Notification");
        }
    }
}
