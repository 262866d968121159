/*
 * Lists the back fields of a pass, with the time it was last updated. newInstance stores the pass
 * and whether the passbook manager reports it in the wallet. onCreateView restores the pass from
 * saved state when present, takes the parent fragment as a PassbookCallback, and fills a
 * BackFieldsAdapter whose rows set alignment, links and colours for each field. Failures,
 * including a null pass, go to the callback's onError instead of being thrown. onSaveInstanceState
 * stores the pass so that a recreated fragment can rebuild the list.
 */
package re.notifica.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.passbook.PassbookField;

/**
 * A {@link Fragment} subclass that shows the back fields of a pass.
 * <p>
 * You can obtain a new instance of this fragment by using the {@code newInstance} factory method:
 * PassbookViewerBackFragment.newInstance(passbook);
 * </p>
 * <p>
 * This fragment <em>must</em> be contained within a Fragment that implements {@link re.notifica.passbook.PassbookCallback}.
 * </p>
 */
public class PassbookViewerBackFragment extends Fragment {
    private Passbook pass;
    private boolean isInWallet = false;

    /**
     * The fields are assigned directly rather than through arguments, so after recreation the pass
     * comes only from the state saved in onSaveInstanceState.
     */
    public static PassbookViewerBackFragment newInstance(Passbook passbook) {
        PassbookViewerBackFragment fragment = new PassbookViewerBackFragment();
        fragment.pass = passbook;
        fragment.isInWallet = Notificare.shared().getPassbookManager().isInWallet(passbook);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A saved pass replaces the one set by newInstance; when none was saved, the current value
        // is kept.
        if (savedInstanceState != null) {
            Passbook newPassbook = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (newPassbook != null) {
                pass = newPassbook;
            } // pass may be null, and will be checked as such further on
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.notificare_passbook_viewer_back_fragment, container, false);
        ListView listView = v.findViewById(R.id.listView);
        TextView updatedTextView = v.findViewById(R.id.updatedTextView);

        final PassbookCallback callback;
        try {
            callback = (PassbookCallback) getParentFragment();
        } catch (ClassCastException ex) {
            // toString is called on the parent here; it is non-null because casting null cannot
            // throw.
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement PassbookCallback");
        }

        BackFieldsAdapter backFieldsAdapter = new BackFieldsAdapter(getActivity());
        listView.setAdapter(backFieldsAdapter);

        if (pass == null) {
            // A null pass is reported to the callback, and the inflated view is still returned
            // with an empty list and blank updated text.
            callback.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));

        } else {
            try {
                if (pass.getLastUpdated() != null) {
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    updatedTextView.setText(getResources().getString(R.string.notificare_passbook_last_updated,
                            dateFormat.format(pass.getLastUpdated())));
                } else {
                    updatedTextView.setText(R.string.notificare_passbook_never_updated);
                }

                if (pass.getBackFields() != null && !pass.getBackFields().isEmpty()) {
                    // Change notifications are switched off while the fields are added and sent
                    // once afterwards, so the list redraws once rather than once per field.
                    backFieldsAdapter.setNotifyOnChange(false);
                    for (PassbookField field : pass.getBackFields()) {
                        backFieldsAdapter.add(field);
                    }
                    backFieldsAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                callback.onError(e);
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }

    /**
     * Backed by items, the same list handed to ArrayAdapter, so add() appends to items and getView
     * reads from it by position.
     */
    class BackFieldsAdapter extends ArrayAdapter<PassbookField> {
        private LayoutInflater inflater;
        private List<PassbookField> items;

        BackFieldsAdapter(Context context) {
            this(context, new ArrayList<PassbookField>());
        }

        BackFieldsAdapter(Context context, List<PassbookField> objects) {
            super(context, 0, objects);
            this.inflater = LayoutInflater.from(context);
            this.items = objects;
        }

        /**
         * AdapterView checks isEmpty to decide whether to show its empty view, so that view never
         * appears, even with zero fields.
         */
        @Override
        public boolean isEmpty() {
            // Always reported as non-empty
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PassbookField item = this.items.get(position);

            // A new row is inflated only when the ListView has no recycled row to pass in.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notificare_passbook_field_back, parent, false);
            }

            convertView.setClickable(false);

            TextView labelView = convertView.findViewById(R.id.labelView);
            TextView valueView = convertView.findViewById(R.id.valueView);

            // Left, center and right alignment map to START, CENTER_HORIZONTAL and END, applied to
            // both the label and the value.
            if (item.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentLeft) {
                labelView.setGravity(Gravity.START);
                valueView.setGravity(Gravity.START);
            } else if (item.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentCenter) {
                labelView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (item.getTextAlignment() == PassbookField.TextAlignment.PKTextAlignmentRight) {
                labelView.setGravity(Gravity.END);
                valueView.setGravity(Gravity.END);
            }

            labelView.setText(item.getLabel());
            labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);

            // Any label colour on the pass switches labels to the fixed BACKFIELDS_COLOR; the
            // pass's own colour value is not applied. The foreground check below does the same for
            // values.
            if (pass.getLabelColor() != null) {
                labelView.setTextColor(Passbook.BACKFIELDS_COLOR);
            }

            // An attributed value is parsed as HTML, using the flag form on API 24 and later, and
            // LinkMovementMethod makes its links clickable; Linkify is not applied to it.
            if (item.getAttributedValue() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    valueView.setText(Html.fromHtml(item.getAttributedValue(), Html.FROM_HTML_MODE_LEGACY, null, null));
                } else {
                    valueView.setText(Html.fromHtml(item.getAttributedValue(), null, null));
                }
                valueView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                valueView.setText(item.getFormattedValue());

                // With no detector list, every link type is detected. A list with Link and
                // PhoneNumber gives WEB_URLS|PHONE_NUMBERS. A list with neither leaves the flag at
                // 0, so no links are added.
                if (item.getDataDetectorTypes() == null) {
                    Linkify.addLinks(valueView, Linkify.ALL);
                } else {
                    int flag = 0;

                    if (item.getDataDetectorTypes().contains(PassbookField.DataDetectorTypes.PKDataDetectorTypeLink)) {
                        flag |= Linkify.WEB_URLS;
                    }

                    if (item.getDataDetectorTypes().contains(PassbookField.DataDetectorTypes.PKDataDetectorTypePhoneNumber)) {
                        flag |= Linkify.PHONE_NUMBERS;
                    }

                    if (flag > 0) {
                        Linkify.addLinks(valueView, flag);
                    }
                }
            }
            if (pass.getForegroundColor() != null) {
                valueView.setTextColor(Passbook.BACKFIELDS_COLOR);
            }
            return convertView;
        }
    }
}
