/*
 * Receives ActionDialog taps: an action's list position, or cancel or close.
 */
package re.notifica.ui;

public interface ActionDialogCallback {
    void onActionDialogActionClick(int position);

    void onActionDialogCancelClick();

    void onActionDialogCloseClick();
}
