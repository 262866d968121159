package re.notifica.notification;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import re.notifica.ui.NotificationFragment;

public class Rate extends NotificationFragment {

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public Rate() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // open the store page of this app, falling back to the web store
        View view = new TextView(inflater.getContext());

        // The market scheme needs an installed store app to handle it.
        Uri uri = Uri.parse("market://details?id=" + inflater.getContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            callback.onNotificationFragmentStartActivity(intent);
            callback.onNotificationFragmentFinished();
        } catch (ActivityNotFoundException e) {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + inflater.getContext().getPackageName());
            intent = new Intent(Intent.ACTION_VIEW, uri);

            callback.onNotificationFragmentStartActivity(intent);
            callback.onNotificationFragmentFinished();
        }

        return view;
    }
}
