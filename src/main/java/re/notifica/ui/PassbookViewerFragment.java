/*
 * Shows one pass full screen. The pass comes from saved state, or from the activity's intent:
 * either as a parcelable extra, or as a serial that is fetched asynchronously. The pass is then
 * shown as a child fragment in frame_container, which is a native front view in legacy mode and a
 * web view otherwise. Through PassbookCallback, child views can flip to a back view on the child
 * back stack, flip back to the front, or report an error; an error swaps in an error view and
 * hides the wallet items. The options menu adds the pass to the wallet or removes it, and each
 * outcome ends by finishing the activity. The window is held at full brightness only while the
 * fragment is resumed.
 */
package re.notifica.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.security.InvalidParameterException;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.util.Log;

/**
 * Native UI component for displaying a Passbook object.
 * <p/>
 * It can be specified in a layout file:
 * <pre>
 * &lt;re.notifica.ui.PassbookViewerFragment
 *      android:id="@+id/fragment"
 *      android:name="re.notifica.ui.PassbookViewerFragment"
 *      android:layout_width="match_parent"
 *      android:layout_height="match_parent" /&gt;
 * </pre>
 */
public class PassbookViewerFragment extends Fragment implements PassbookCallback {

    /**
     * Log tag used when onError records a rendering failure.
     */
    private static final String TAG = "PassbookViewerFragment";

    /**
     * The pass on screen. It stays null until it is restored, read from the intent or fetched by
     * serial, and it is saved under the same key that onCreate reads back.
     */
    private Passbook pass;
    /**
     * Set only when the intent parses to a serial; onCreateView then fetches the pass instead of
     * showing one directly.
     */
    private String serial;
    /**
     * Captured in onPrepareOptionsMenu, so it is null until the menu is first prepared;
     * showHideWalletItems relies on that null check.
     */
    private MenuItem addToWalletItem;
    private MenuItem removeFromWalletItem;

    /**
     * Set by onError and never cleared here; once true, both wallet items stay hidden.
     */
    private boolean errorThrown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        // A restored pass takes priority: with pass non-null, the intent block below skips parsing
        // entirely.
        if (savedInstanceState != null) {
            Passbook passbook = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (passbook != null) {
                pass = passbook;
            }
        }

        if (getActivity() != null) {
            getActivity().setTitle(Notificare.shared().getApplicationName());
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // parse intent params
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            // When the intent yields a serial, the fetch happens in onCreateView; otherwise the
            // pass extra is read directly. If neither is present, both fields stay null and
            // onCreateView reports an error.
            if (pass == null && intent != null) {
                serial = Notificare.shared().parsePassbookIntent(intent);
                if (serial == null) {
                    pass = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before any child transaction so that frame_container exists for the child
        // fragments added below.
        View view = inflater.inflate(R.layout.notificare_passbook_viewer_fragment, container, false);

        // Three cases: nothing to show (error), a serial to fetch (async), or a pass already in
        // hand (add its view now).
        if (pass == null) {
            if (serial == null) {
                onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));
            } else {
                Notificare.shared().getPassbookManager().fetchPassbook(serial, new NotificareCallback<Passbook>() {
                    @Override
                    public void onSuccess(Passbook passbook) {
                        // The fetch may end after the screen was left: a detached fragment shows
                        // nothing, and a stopped one adds the front all the same for its return.
                        if (!isAdded()) {
                            return;
                        }
                        pass = passbook;
                        // The same mode flag decides the view in both branches: the native front
                        // fragment in legacy mode, the web fragment otherwise.
                        if (Notificare.shared().getPassbookLegacyMode()) {
                            getChildFragmentManager().beginTransaction()
                                    .add(R.id.frame_container, PassbookViewerFrontFragment.newInstance(passbook))
                                    .commitAllowingStateLoss();
                        } else {
                            getChildFragmentManager().beginTransaction()
                                    .add(R.id.frame_container, PassbookViewerWebFragment.newInstance(passbook))
                                    .commitAllowingStateLoss();
                        }

                        // Re-evaluated now that pass is set; if the menu has not been prepared yet
                        // this returns early and onPrepareOptionsMenu handles it later.
                        showHideWalletItems();

                        if (getActivity() != null) {
                            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.setDisplayHomeAsUpEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onError(NotificareError error) {
                        // Forwarded only while attached, because onError uses the child fragment
                        // manager and the activity.
                        if (isAdded()) {
                            // Qualified, because inside this callback the name onError resolves to
                            // the callback's own method.
                            PassbookViewerFragment.this.onError(new Exception(error));
                        }
                    }
                });
            }
        } else {
            // A recreated fragment has its front or back view restored already: add none over it.
            if (getChildFragmentManager().findFragmentById(R.id.frame_container) == null) {
                if (Notificare.shared().getPassbookLegacyMode()) {
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.frame_container, PassbookViewerFrontFragment.newInstance(pass))
                            .commit();
                } else {
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.frame_container, PassbookViewerWebFragment.newInstance(pass))
                            .commit();
                }
            }

            // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
            if (getActivity() != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            // Forced to full brightness while resumed; onPause undoes it, so the override never
            // outlives the visible screen.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            // Dropping the override lets the window use the system brightness again.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getActivity().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Supplies the add and remove wallet items that onPrepareOptionsMenu looks up.
        inflater.inflate(R.menu.notificare_menu_passbook_viewer_fragment, menu);
    }

    private void showHideWalletItems() {
        // Before the options menu is built there are no items; it is evaluated again then.
        if (addToWalletItem == null) {
            return;
        }
        // Asks the passbook manager whether the current pass is already in the wallet.
        boolean inWallet = Notificare.shared().getPassbookManager().isInWallet(pass);
        // With a pass and no error, exactly one item is visible: a pass already in the wallet
        // shows only remove, and one not in it shows only add.
        if (!errorThrown && pass != null) {
            addToWalletItem.setVisible(!inWallet);
            removeFromWalletItem.setVisible(inWallet);
        } else {
            // hide them all
            addToWalletItem.setVisible(false);
            removeFromWalletItem.setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // find our items
        addToWalletItem = menu.findItem(R.id.action_add_to_wallet);
        removeFromWalletItem = menu.findItem(R.id.action_remove_from_wallet);

        // toggle them accordingly
        showHideWalletItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_to_wallet) {
            // Both outcomes end the activity: success finishes it at once, and failure shows a
            // dialog whose OK button finishes it.
            Notificare.shared().getPassbookManager().addPass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onError(NotificareError error) {
                    // The result may arrive after the fragment has detached, and then there is no
                    // activity to show a dialog on.
                    if (getActivity() == null) return;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(Notificare.shared().getApplicationName())
                            .setMessage(R.string.notificare_passbook_error_adding_pass)
                            .setPositiveButton("OK", (dialog, which) -> getActivity().finish())
                            .show();
                }
            });

            return true;
        } else if (item.getItemId() == R.id.action_remove_from_wallet) {
            // Mirrors the add flow, with the removal error message.
            Notificare.shared().getPassbookManager().removePass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onError(NotificareError error) {
                    if (getActivity() == null) return;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(Notificare.shared().getApplicationName())
                            .setMessage(R.string.notificare_passbook_error_removing_pass)
                            .setPositiveButton("OK", (dialog, which) -> getActivity().finish())
                            .show();
                }
            });
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // If the back view is showing (pushed by onBackViewRequested), up returns to the front
            // view; otherwise it leaves the screen.
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            return true;
        }

        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets recreation skip the intent and the fetch; pass may still be null here, and onCreate
        // ignores a null value.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFrontViewRequested() {
        // The front view returns by popping the back view's transaction; if the front is already
        // showing there is nothing to pop.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackViewRequested() {
        // The four animations are enter, exit, pop enter and pop exit, so popping the back stack
        // slides in the opposite direction.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.notificare_slide_in_left,
                        R.anim.notificare_slide_out_left,
                        R.anim.notificare_slide_in_right,
                        R.anim.notificare_slide_out_right)
                .addToBackStack(null)
                .replace(R.id.frame_container, PassbookViewerBackFragment.newInstance(pass))
                .commit();
    }

    @Override
    public void onError(Exception ex) {
        // Replaces whatever occupies the container, whether a front, back or web view, or nothing
        // yet.
        Log.e(TAG, "Error rendering the pass.", ex);

        // show the error view, also when a failed fetch ends after the state was saved
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_container, PassbookViewerErrorFragment.newInstance())
                .commitAllowingStateLoss();

        // flag it so we dont show the menu options
        errorThrown = true;

        // invalidate options menu
        if (getActivity() != null) {
            // Triggers onPrepareOptionsMenu again so that showHideWalletItems sees errorThrown and
            // hides both items.
            getActivity().invalidateOptionsMenu();
        }
    }

}
