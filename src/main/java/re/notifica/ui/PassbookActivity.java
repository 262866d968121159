package re.notifica.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import re.notifica.R;

/**
 * This is a full-screen activity that facilitates the viewing of Passbook passes.
 * <p>
 * It hosts a {@link PassbookViewerFragment}; pressing back first pops that fragment's child back stack.
 * </p>
 */
public class PassbookActivity extends AppCompatActivity {
    private PassbookViewerFragment mPassbookViewerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificare_passbook_activity);

        // The viewer fragment is declared in the layout. If another type is found, the field stays
        // null and back behaves as usual.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof PassbookViewerFragment) {
            mPassbookViewerFragment = (PassbookViewerFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Each press pops one entry from the viewer's child back stack. The activity closes only
        // when that stack is empty.
        if (mPassbookViewerFragment != null
                && mPassbookViewerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            mPassbookViewerFragment.getChildFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
