/*
 * Bundles what is needed to finish an action after the user has been asked for input: which input
 * was asked for, where a photo should be written, and the notification and action to resume. It is
 * parceled as a single Bundle, and the Parcel constructor reads back the keys that writeToParcel
 * wrote.
 */
package re.notifica.model;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An action that needs user input first. The request code tells which: 100 camera, 200 camera and
 * keyboard, 300 keyboard. The image uri is where the camera writes the photo.
 */
public class NotificarePendingResult implements Parcelable {

    private int requestCode;
    private Uri imageUri;
    private NotificareNotification notification;
    private NotificareAction action;

    private static final String REQUEST_CODE_KEY = "request_code";
    private static final String IMAGE_URI_KEY = "image_uri";
    private static final String NOTIFICATION_KEY = "notification";
    private static final String ACTION_KEY = "action";

    public NotificarePendingResult(int requestCode, Uri imageUri, NotificareNotification notification, NotificareAction action) {
        this.requestCode = requestCode;
        this.imageUri = imageUri;
        this.notification = notification;
        this.action = action;
    }

    // region Getters
    public int getRequestCode() {
        return this.requestCode;
    }

    public Uri getImageUri() {
        return this.imageUri;
    }

    public NotificareNotification getNotification() {
        return this.notification;
    }

    public NotificareAction getAction() {
        return this.action;
    }
    // endregion

    // region Parcelable
    public NotificarePendingResult(Parcel in) {
        // The class loader is needed for the Bundle to rebuild the nested notification and action.
        Bundle data = in.readBundle(NotificarePendingResult.class.getClassLoader());
        // getInt gives 0 for a missing key, which is none of the documented request codes.
        // getParcelable gives null for a missing uri, notification or action.
        this.requestCode = data.getInt(REQUEST_CODE_KEY);
        this.imageUri = data.getParcelable(IMAGE_URI_KEY);
        this.notification = data.getParcelable(NOTIFICATION_KEY);
        this.action = data.getParcelable(ACTION_KEY);
    }

    public static final Parcelable.Creator<NotificarePendingResult> CREATOR = new Parcelable.Creator<NotificarePendingResult>() {

        @Override
        public NotificarePendingResult[] newArray(int size) {
            return new NotificarePendingResult[size];
        }

        @Override
        public NotificarePendingResult createFromParcel(Parcel source) {
            return new NotificarePendingResult(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        // The keys must match those read in the Parcel constructor, so a new field needs a put
        // here and a get there.
        data.putInt(REQUEST_CODE_KEY, this.getRequestCode());
        data.putParcelable(IMAGE_URI_KEY, this.getImageUri());
        data.putParcelable(NOTIFICATION_KEY, this.getNotification());
        data.putParcelable(ACTION_KEY, this.getAction());
        dest.writeBundle(data);
    }
    // endregion
}
