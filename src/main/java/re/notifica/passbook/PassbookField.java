/*
 * Turns one field object of a pass into typed values: the required key, optional texts, an
 * alignment from TextAlignment and an optional list of DataDetectorTypes. Enum constants are
 * matched against the JSON strings by exact, case-sensitive name.
 */
package re.notifica.passbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A field of a pass, parsed from JSON and identified within the pass by its "key".
 */
public class PassbookField {

    public enum TextAlignment {
        PKTextAlignmentLeft, PKTextAlignmentCenter, PKTextAlignmentRight, PKTextAlignmentNatural
    }

    public enum DataDetectorTypes {
        PKDataDetectorTypePhoneNumber, PKDataDetectorTypeLink, PKDataDetectorTypeAddress, PKDataDetectorTypeCalendarEvent
    }

    private String key;
    private String label;
    private String formattedValue;
    private String attributedValue;
    private String changeMessage;
    /**
     * Stays PKTextAlignmentNatural unless the JSON names another alignment.
     */
    private TextAlignment textAlignment = TextAlignment.PKTextAlignmentNatural;
    private List<DataDetectorTypes> dataDetectorTypes;

    public PassbookField(JSONObject json) throws JSONException {
        if (json.isNull("key")) {
            throw new JSONException("invalid pass field json value");
        }
        this.key = json.getString("key");
        this.label = json.isNull("label") ? null : json.getString("label");
        // The JSON key "value" is stored as formattedValue.
        this.formattedValue = json.isNull("value") ? null : json.getString("value");
        this.attributedValue = json.isNull("attributedValue") ? null : json.getString("attributedValue");
        this.changeMessage = json.isNull("changeMessage") ? null : json.getString("changeMessage");
        // Unknown alignments and detector types are left out, as if absent.
        for (TextAlignment alignment : TextAlignment.values()) {
            // optString gives an empty string for a missing key, which matches no constant, so the
            // default alignment stays.
            if (alignment.name().equals(json.optString("textAlignment"))) {
                this.textAlignment = alignment;
            }
        }
        JSONArray types = json.optJSONArray("dataDetectorTypes");
        if (types != null) {
            this.dataDetectorTypes = new ArrayList<>();
            // The outer loop runs over the enum, so the list follows the enum's order rather than
            // the JSON's. For example, ["PKDataDetectorTypeLink", "PKDataDetectorTypePhoneNumber"]
            // gives [PhoneNumber, Link]. A name listed twice in the JSON is added twice. An empty
            // JSON array gives an empty list, while an absent one leaves null.
            for (DataDetectorTypes type : DataDetectorTypes.values()) {
                for (int i = 0; i < types.length(); i++) {
                    if (type.name().equals(types.getString(i))) {
                        this.dataDetectorTypes.add(type);
                    }
                }
            }
        }
    }

    // region Getters
    public String getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * The value as text.
     */
    public String getFormattedValue() {
        return this.formattedValue;
    }

    /**
     * The value as HTML, or null.
     */
    public String getAttributedValue() {
        return this.attributedValue;
    }

    /**
     * The text shown when the value changes; "%@" stands for the new value.
     */
    public String getChangeMessage() {
        return this.changeMessage;
    }

    public TextAlignment getTextAlignment() {
        return this.textAlignment;
    }

    /**
     * Null when the pass gives none, which means every type.
     */
    public Collection<DataDetectorTypes> getDataDetectorTypes() {
        return this.dataDetectorTypes;
    }
    // endregion
}
