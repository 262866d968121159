/*
 * Holds an attachment's MIME type and URI, built directly or from JSON, and writes them back as
 * JSON or as a Bundle inside a Parcel.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media attached to a notification, e.g. the image shown in the posted notification.
 */
public class NotificareAttachment implements Parcelable {

    private String mimeType;
    private String uri;

    private static final String MIME_TYPE_KEY = "mimeType";
    private static final String URI_KEY = "uri";

    /**
     * Unlike the JSON constructor, this one accepts a null uri.
     */
    public NotificareAttachment(String mimeType, String uri) {
        this.mimeType = mimeType;
        this.uri = uri;
    }

    public NotificareAttachment(JSONObject json) throws JSONException {
        // isNull also covers a missing key, so JSON without a uri is rejected, while a null MIME
        // type is allowed.
        if (json.isNull("uri")) {
            throw new JSONException("invalid attachment json value");
        }
        this.mimeType = json.isNull("mimeType") ? null : json.getString("mimeType");
        this.uri = json.getString("uri");
    }

    // region Getters
    public String getMimeType() {
        return this.mimeType;
    }

    public String getUri() {
        return this.uri;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // A null MIME type removes the key instead of writing JSON null; the JSON constructor
        // reads that absence back as null.
        json.put("mimeType", this.getMimeType());
        json.put("uri", this.getUri());

        return json;
    }
    // endregion

    // region Parcelable
    public NotificareAttachment(Parcel in) {
        // Reads the Bundle written by writeToParcel; any missing key reads as null.
        Bundle data = in.readBundle(NotificareAttachment.class.getClassLoader());
        this.mimeType = data.getString(MIME_TYPE_KEY);
        this.uri = data.getString(URI_KEY);
    }

    public static final Parcelable.Creator<NotificareAttachment> CREATOR = new Parcelable.Creator<NotificareAttachment>() {

        @Override
        public NotificareAttachment[] newArray(int size) {
            return new NotificareAttachment[size];
        }

        @Override
        public NotificareAttachment createFromParcel(Parcel source) {
            return new NotificareAttachment(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        data.putString(MIME_TYPE_KEY, this.getMimeType());
        data.putString(URI_KEY, this.getUri());
        dest.writeBundle(data);
    }
    // endregion
}
