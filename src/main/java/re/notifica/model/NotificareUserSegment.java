/*
 * Describes a user segment by id, name and description. It is read from a JSON object keyed by
 * "_id", "name" and "description" and written back with the same keys. It also travels through a
 * Parcel as one Bundle keyed "id", "name" and "description", which the Parcel constructor and
 * CREATOR read back. Equality and hashing go by id alone, so segments match in sets or lists even
 * when their name or description differ.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUserSegment implements Parcelable {

    private String id;
    private String name;
    private String description;

    private static String ID_KEY = "id";
    private static String NAME_KEY = "name";
    private static String DESCRIPTION_KEY = "description";

    public NotificareUserSegment(JSONObject json) throws JSONException {
        // An absent or null _id or name rejects the segment, which also keeps id non-null for
        // equals and hashCode.
        if (json.isNull("_id") || json.isNull("name")) {
            throw new JSONException("invalid user segment json value");
        }
        this.id = json.getString("_id");
        this.name = json.getString("name");
        // Description is optional: absent and JSON null both end up as an empty string, so
        // getDescription never returns null for a segment built from JSON.
        if (!json.isNull("description")) {
            this.description = json.optString("description", "");
        } else {
            this.description = "";
        }
    }

    // region Getters
    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", this.getId());
        json.put("name", this.getName());
        json.put("description", this.getDescription());

        return json;
    }
    // endregion

    // region Parcelable
    public NotificareUserSegment(Parcel in){
        Bundle data = in.readBundle(NotificareUserSegment.class.getClassLoader());
        this.id = data.getString(ID_KEY);
        this.name = data.getString(NAME_KEY);
        this.description = data.getString(DESCRIPTION_KEY);
    }

    public static Parcelable.Creator<NotificareUserSegment> CREATOR = new Parcelable.Creator<NotificareUserSegment>(){

        @Override
        public NotificareUserSegment[] newArray(int size) {
            return new NotificareUserSegment[size];
        }

        @Override
        public NotificareUserSegment createFromParcel(Parcel source) {
            return new NotificareUserSegment(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        data.putString(ID_KEY, this.getId());
        data.putString(NAME_KEY, this.getName());
        data.putString(DESCRIPTION_KEY, this.getDescription());
        dest.writeBundle(data);
    }
    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareUserSegment) {
            NotificareUserSegment segment = (NotificareUserSegment)o;
            // Only ids are compared, so for example two segments with id "a" but names "Sales" and
            // "Staff" are equal.
            return this.id.equals(segment.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
