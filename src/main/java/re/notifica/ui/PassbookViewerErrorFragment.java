package re.notifica.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import re.notifica.R;

/**
 * A simple {@link Fragment} subclass that is used when a passbook can't be viewed.
 * <p>
 * You can obtain a new instance of this fragment by using the {@code newInstance} factory method:
 * PassbookViewerErrorFragment.newInstance();
 * </p>
 */
public class PassbookViewerErrorFragment extends Fragment {

    /**
     * No arguments or state are needed. The fragment only shows a fixed layout.
     */
    public static PassbookViewerErrorFragment newInstance() {
        return new PassbookViewerErrorFragment();
    }

    /**
     * The view is fully static, so nothing has to be restored from savedInstanceState.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.notificare_passbook_viewer_error_fragment, container, false);
    }
}
