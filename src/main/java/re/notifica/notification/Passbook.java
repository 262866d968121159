package re.notifica.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import re.notifica.ui.NotificationFragment;

/**
 * Draws nothing itself; the view is only an empty FrameLayout.
 */
public class Passbook extends NotificationFragment {

    /**
     * MIME type of a pass file.
     */
    public static final String PASSBOOK_MIME_TYPE = "application/vnd.apple.pkpass";

    //Passbook compatible app
    public static final String PASSBOOK_VIEWER_PACKAGE = "com.attidomobile.passwallet";
    public static final String PASSBOOK_VIEWER_ACTIVITY = "com.attidomobile.passwallet.activity.TicketDetailActivity";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public Passbook() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
