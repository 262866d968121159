/*
 * Checks that the user segment and preference option models come back unchanged through their JSON
 * form and through an Android Parcel, and that building either from JSON rejects objects that lack
 * keys. It also checks that a region with an advanced polygon geometry decides containment by that
 * polygon. Robolectric provides Parcel off a device. Every parcel check goes through one helper,
 * so each copy is built only by the model's CREATOR.
 */
package re.notifica.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static re.notifica.SdkTestCase.location;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificareUserModelsTest {

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start instead of where
     * writing ended, reads a new instance, and recycles the parcel, which the result no longer
     * needs.
     */
    private static <T extends Parcelable> T parcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    @Test
    public void segmentAndOptionKeepTheirValuesThroughJsonAndParcel() throws JSONException {
        JSONObject segmentJson = new JSONObject("{\"_id\":\"s1\",\"name\":\"News\",\"description\":\"Daily\"}");
        NotificareUserSegment segment = new NotificareUserSegment(segmentJson);
        // The segment is rebuilt from its own output and serialised again, and the text must equal
        // the input, so toJSONObject must write back every key and value the constructor read.
        assertEquals(segmentJson.toString(), new NotificareUserSegment(segment.toJSONObject()).toJSONObject().toString());
        NotificareUserSegment parcelled = parcel(segment, NotificareUserSegment.CREATOR);
        // Equality after the parcel trip is backed by direct checks of name and description on the
        // copy.
        assertEquals(segment, parcelled);
        assertEquals("News", parcelled.getName());
        assertEquals("Daily", parcelled.getDescription());

        JSONObject optionJson = new JSONObject("{\"label\":\"Sports\",\"userSegment\":\"s1\",\"selected\":true}");
        NotificareUserPreferenceOption option = new NotificareUserPreferenceOption(optionJson);
        assertEquals(optionJson.toString(), option.toJSONObject().toString());
        NotificareUserPreferenceOption parcelledOption = parcel(option, NotificareUserPreferenceOption.CREATOR);
        // There is no equals check for the option, so its parcelled copy is compared through its
        // JSON text.
        assertEquals(optionJson.toString(), parcelledOption.toJSONObject().toString());
    }

    @Test
    public void missingRequiredKeysThrow() {
        // The segment has only an id, with no name or description, and the option has only a
        // label, with no userSegment or selected. Both constructors must throw instead of filling
        // defaults.
        assertThrows(JSONException.class, () -> new NotificareUserSegment(new JSONObject("{\"_id\":\"s1\"}")));
        assertThrows(JSONException.class, () -> new NotificareUserPreferenceOption(new JSONObject("{\"label\":\"Sports\"}")));
    }

    @Test
    public void polygonRegionContainsOnlyPointsInside() throws JSONException {
        NotificareRegion region = new NotificareRegion(new JSONObject("{\"_id\":\"r1\",\"name\":\"Square\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.5,52.5]},\"distance\":1000,"
                + "\"advancedGeometry\":{\"type\":\"Polygon\",\"coordinates\":[[[4,52],[5,52],[5,53],[4,53],[4,52]]]}}"));
        // The JSON coordinates list longitude first. The circle centre is longitude 4.5, latitude
        // 52.5, and the polygon is the square from longitude 4 to 5 and latitude 52 to 53.
        // location takes latitude first.
        assertTrue(region.isPolygonRegion());
        assertTrue(region.contains(location(52.5, 4.5)));
        // Longitude 5.5 lies half a degree east of the square, so it is outside. The later point
        // at 52.9, 4.9 is 0.4 degrees from the centre on both axes, tens of kilometres away, so
        // only the polygon can contain it.
        assertFalse(region.contains(location(52.5, 5.5)));
        // Stored and loaded back, as the location manager does: still the polygon, not the circle.
        assertTrue(new NotificareRegion(region.toJSONObject()).contains(location(52.9, 4.9)));
    }
}
