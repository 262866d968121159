/*
 * Holds one selectable option of a user preference: a label, the id of the user segment it maps
 * to, and whether it is selected. It is built from a JSON object and turned back into one with the
 * same keys, so the output of toJSONObject can be fed to the JSON constructor again. To pass
 * between Android components it goes through a Parcel as a single Bundle whose keys differ from
 * the JSON keys. The Parcel constructor and writeToParcel must use the same three Bundle keys.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUserPreferenceOption implements Parcelable {

    private String label;
    private String userSegmentId;
    private Boolean selected;

    private static String LABEL_KEY = "label";
    private static String USER_SEGMENT_ID_KEY = "user_segment_id";
    private static String SELECTED_KEY = "selected";

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so a missing label or a
     * missing userSegment rejects the whole option. Selected is optional and defaults to false.
     */
    public NotificareUserPreferenceOption(JSONObject json) throws JSONException {
        if (json.isNull("label") || json.isNull("userSegment")) {
            throw new JSONException("invalid user preference option json value");
        }
        this.label = json.getString("label");
        this.userSegmentId = json.getString("userSegment");
        this.selected = json.optBoolean("selected", false);
    }

    // region Getters
    public String getLabel() {
        return this.label;
    }

    public String getUserSegmentId() {
        return this.userSegmentId;
    }

    public Boolean isSelected() {
        return this.selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("label", this.getLabel());
        json.put("userSegment", this.getUserSegmentId());
        json.put("selected", this.isSelected());

        return json;
    }
    // endregion

    // region Parcelable
    public NotificareUserPreferenceOption(Parcel in){
        Bundle data = in.readBundle(NotificareUserPreferenceOption.class.getClassLoader());
        this.label = data.getString(LABEL_KEY);
        this.userSegmentId = data.getString(USER_SEGMENT_ID_KEY);
        // getBoolean yields false when the key is absent, which matches the JSON default for
        // selected.
        this.selected = data.getBoolean(SELECTED_KEY);
    }

    public static Parcelable.Creator<NotificareUserPreferenceOption> CREATOR = new Parcelable.Creator<NotificareUserPreferenceOption>(){

        @Override
        public NotificareUserPreferenceOption[] newArray(int size) {
            return new NotificareUserPreferenceOption[size];
        }

        @Override
        public NotificareUserPreferenceOption createFromParcel(Parcel source) {
            return new NotificareUserPreferenceOption(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The keys written here must match the ones read in the Parcel constructor, or the fields
        // come back null or false.
        Bundle data = new Bundle();
        data.putString(LABEL_KEY, this.getLabel());
        data.putString(USER_SEGMENT_ID_KEY, this.getUserSegmentId());
        data.putBoolean(SELECTED_KEY, this.isSelected());
        dest.writeBundle(data);
    }
    // endregion
}
