/*
 * Hosts one notification screen. On first creation it builds the container fragment from the
 * launching intent through NotificareFragmentFactory, and it finishes at once when none can be
 * built. After that it only reacts to the container's callbacks: it closes itself, shows or hides
 * the action bar, shows toasts for action results and toggles the progress view. The progress view
 * must be looked up in onCreate before any callback arrives, because the progress callbacks use it
 * directly.
 */
package re.notifica.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import re.notifica.R;
import re.notifica.model.NotificareNotification;

/**
 * Shows the notification of its intent (extras Notification, InboxItemId and Action) in a
 * NotificationContainerFragment.
 */
public class NotificationActivity extends AppCompatActivity implements NotificationActivityCallback {

    /**
     * Progress indicator from the layout, shown and hidden by the container's start and end
     * progress callbacks; it is assigned in onCreate.
     */
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificare_notification_activity);
        progressView = findViewById(R.id.notificare_notification_progress);

        // After a recreation the fragment manager restores the container itself.
        if (savedInstanceState == null) {
            Fragment fragment = NotificareFragmentFactory.createFragment(getIntent());
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.notificare_notification_activity_container, fragment)
                        .commit();
            } else {
                // A null fragment means there is nothing to show, so the activity closes instead
                // of staying empty.
                finish();
            }
        }
    }

    @Override
    public void onNotificationFragmentFinished() {
        finish();
    }

    @Override
    public void onNotificationFragmentShouldShowActionBar(NotificareNotification notification) {
        // getSupportActionBar is null when the theme provides no action bar, so both toggles then
        // do nothing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    @Override
    public void onNotificationFragmentCanHideActionBar(NotificareNotification notification) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onNotificationFragmentActionSucceeded(NotificareNotification notification) {
        // Success gets a short toast, while a failure further down shows the error text in a long
        // one.
        Toast.makeText(this, R.string.notificare_action_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNotificationFragmentActionCanceled(NotificareNotification notification) {
        // nothing was done; the notification stays shown
    }

    @Override
    public void onNotificationFragmentActionFailed(NotificareNotification notification, String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNotificationFragmentStartProgress(NotificareNotification notification) {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNotificationFragmentEndProgress(NotificareNotification notification) {
        progressView.setVisibility(View.GONE);
    }
}
