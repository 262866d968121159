/*
 * Holds a content type and its raw JSON data value, and carries both through a Parcel as strings,
 * with a flag that records whether the data was a JSONObject so it can be rebuilt as one.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed content of a notification. Its data is a String (e.g. a URL) or a JSONObject (e.g. a map
 * marker).
 */
public class NotificareContent implements Parcelable {

    private String type;
    private Object data;

    private static final String TYPE_KEY = "type";
    private static final String DATA_KEY = "data";
    private static final String DATA_IS_JSON_KEY = "data_is_json";

    public NotificareContent(JSONObject json) throws JSONException {
        if (json.isNull("type")) {
            throw new JSONException("invalid content json value");
        }
        this.type = json.getString("type");
        // json.get keeps whatever JSON type the value has, so data may also be a JSONArray, a
        // number or a Boolean, not only a String or a JSONObject.
        this.data = json.isNull("data") ? null : json.get("data");
    }

    // region Getters
    public String getType() {
        return this.type;
    }

    public Object getData() {
        return this.data;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", this.getType());
        // Null data removes the key, and the JSON constructor reads that absence back as null.
        json.put("data", this.getData());

        return json;
    }
    // endregion

    // region Parcelable
    public NotificareContent(Parcel in) {
        // A JSONObject travels as its string and is parsed back.
        Bundle data = in.readBundle(NotificareContent.class.getClassLoader());
        this.type = data.getString(TYPE_KEY);
        this.data = data.getString(DATA_KEY);
        // Only JSONObject data is parsed back; any other type returns as its string, so a number 5
        // comes back as "5" and a JSONArray as its text.
        if (this.data != null && data.getBoolean(DATA_IS_JSON_KEY)) {
            try {
                this.data = new JSONObject((String) this.data);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final Parcelable.Creator<NotificareContent> CREATOR = new Parcelable.Creator<NotificareContent>() {

        @Override
        public NotificareContent[] newArray(int size) {
            return new NotificareContent[size];
        }

        @Override
        public NotificareContent createFromParcel(Parcel source) {
            return new NotificareContent(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        data.putString(TYPE_KEY, this.getType());
        // Null data is written as a null string with the flag false, and it reads back as null.
        data.putString(DATA_KEY, this.getData() == null ? null : this.getData().toString());
        data.putBoolean(DATA_IS_JSON_KEY, this.getData() instanceof JSONObject);
        dest.writeBundle(data);
    }
    // endregion
}
