/*
 * Builds the front of a pass as label and value rows, primary fields first and then secondary
 * fields, and wires the back button to the parent's PassbookCallback.onBackViewRequested. The pass
 * comes from newInstance on first creation and from the saved state after a recreation. A missing
 * pass is reported through PassbookCallback.onError, and the layout is returned with no rows.
 */
package re.notifica.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.passbook.PassbookField;

/**
 * A {@link Fragment} subclass that shows the front of a pass natively (legacy mode): its primary
 * and secondary fields, and a button that asks for the back.
 * <p>
 * This fragment <em>must</em> be contained within a Fragment that implements {@link PassbookCallback}.
 * </p>
 */
public class PassbookViewerFrontFragment extends Fragment {
    private Passbook pass;

    /**
     * The pass is set on the field rather than in the arguments, so onSaveInstanceState is what
     * carries it across a recreation.
     */
    public static PassbookViewerFrontFragment newInstance(Passbook passbook) {
        PassbookViewerFrontFragment fragment = new PassbookViewerFrontFragment();
        fragment.pass = passbook;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A saved pass replaces the current one only when it is present; otherwise the pass from
        // newInstance stays.
        if (savedInstanceState != null) {
            Passbook passbook = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (passbook != null) {
                pass = passbook;
            }
        }

        View v = inflater.inflate(R.layout.notificare_passbook_viewer_front_fragment, container, false);
        ViewGroup fieldsView = v.findViewById(R.id.notificare_passbook_front_fields);

        final PassbookCallback callback;
        // The callback is resolved before the null pass check, because that check reports through
        // it.
        try {
            callback = (PassbookCallback) getParentFragment();
        } catch (ClassCastException ex) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement PassbookCallback");
        }

        if (pass == null) {
            callback.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));
            return v;
        }

        // Copying into a new list keeps addAll from changing the list the pass returned.
        List<PassbookField> fields = new ArrayList<>(pass.getPrimaryFields());
        fields.addAll(pass.getSecondaryFields());
        // Each field uses the back field row: label in bold, value below it.
        for (PassbookField field : fields) {
            // Each row is inflated with fieldsView as parent only for layout params, then added
            // explicitly below.
            View row = inflater.inflate(R.layout.notificare_passbook_field_back, fieldsView, false);
            TextView labelView = row.findViewById(R.id.labelView);
            labelView.setText(field.getLabel());
            labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
            ((TextView) row.findViewById(R.id.valueView)).setText(field.getFormattedValue());
            fieldsView.addView(row);
        }

        v.findViewById(R.id.notificare_passbook_back_button).setOnClickListener(view -> callback.onBackViewRequested());

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the key onCreateView reads back.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }
}
