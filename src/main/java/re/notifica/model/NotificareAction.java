/*
 * Holds one notification action read from JSON, where type and label are required and target,
 * keyboard and camera are optional. It crosses process boundaries as a Bundle inside a Parcel.
 * toJSONObject and writeToParcel write the same fields that the two constructors read back.
 */
package re.notifica.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action of a notification, handled by the handler for its type.
 */
public class NotificareAction implements Parcelable {

    public static final String ACTION_TYPE_CALLBACK = "re.notifica.action.Callback";

    private String type;
    private String label;
    private String target;
    private Boolean keyboard;
    private Boolean camera;

    private static final String TYPE_KEY = "type";
    private static final String LABEL_KEY = "label";
    private static final String TARGET_KEY = "target";
    private static final String KEYBOARD_KEY = "keyboard";
    private static final String CAMERA_KEY = "camera";

    public NotificareAction(JSONObject json) throws JSONException {
        // isNull is also true for a missing key, so an action lacking either type or label is
        // rejected.
        if (json.isNull("type") || json.isNull("label")) {
            throw new JSONException("invalid action json value");
        }
        this.type = json.getString("type");
        this.label = json.getString("label");
        this.target = json.isNull("target") ? null : json.getString("target");
        // The flags default to false, so after either constructor they are never null, which the
        // unboxing in writeToParcel depends on.
        this.keyboard = json.optBoolean("keyboard", false);
        this.camera = json.optBoolean("camera", false);
    }

    // region Getters
    public String getType() {
        return this.type;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * The app's string resource named like the label, or else the label itself.
     */
    public String getLocalizedLabel(Context context) {
        // getIdentifier returns 0 when the app has no string resource of that name; for example, a
        // label "open" resolves to R.string.open when the app defines one, otherwise "open" itself
        // is returned.
        int id = context.getResources().getIdentifier(this.label, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : this.label;
    }

    public String getTarget() {
        return this.target;
    }

    public Boolean getKeyboard() {
        return this.keyboard;
    }

    public Boolean getCamera() {
        return this.camera;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", this.getType());
        json.put("label", this.getLabel());
        // Putting a null value removes the key, so an action with no target is written without
        // "target", and the JSON constructor reads that back as null.
        json.put("target", this.getTarget());
        json.put("keyboard", this.getKeyboard());
        json.put("camera", this.getCamera());

        return json;
    }
    // endregion

    // region Parcelable
    public NotificareAction(Parcel in) {
        Bundle data = in.readBundle(NotificareAction.class.getClassLoader());
        this.type = data.getString(TYPE_KEY);
        this.label = data.getString(LABEL_KEY);
        this.target = data.getString(TARGET_KEY);
        // getBoolean yields false for a missing key, matching the JSON defaults.
        this.keyboard = data.getBoolean(KEYBOARD_KEY);
        this.camera = data.getBoolean(CAMERA_KEY);
    }

    public static final Parcelable.Creator<NotificareAction> CREATOR = new Parcelable.Creator<NotificareAction>() {

        @Override
        public NotificareAction[] newArray(int size) {
            return new NotificareAction[size];
        }

        @Override
        public NotificareAction createFromParcel(Parcel source) {
            return new NotificareAction(source);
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
        data.putString(LABEL_KEY, this.getLabel());
        data.putString(TARGET_KEY, this.getTarget());
        data.putBoolean(KEYBOARD_KEY, this.getKeyboard());
        data.putBoolean(CAMERA_KEY, this.getCamera());
        dest.writeBundle(data);
    }
    // endregion
}
