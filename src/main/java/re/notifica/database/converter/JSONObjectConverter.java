/*
 * Lets Room keep JSONObject fields in TEXT columns. Writing uses toString, and reading parses the
 * stored text.
 */
package re.notifica.database.converter;

import androidx.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.Log;

/**
 * Stores JSON objects as their text; null stays null, and text that does not parse reads as null.
 */
public class JSONObjectConverter {
    private static final String TAG = JSONObjectConverter.class.getSimpleName();

    @TypeConverter
    public static JSONObject toJSONObject(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            Log.w(TAG, "stored JSON could not be parsed", e);
            return null;
        }
    }

    @TypeConverter
    public static String toString(JSONObject jsonObject) {
        return jsonObject == null ? null : jsonObject.toString();
    }
}
