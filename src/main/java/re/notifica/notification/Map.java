/*
 * Displays the marker entries of a notification on a Google map. onCreate requests the map
 * asynchronously with this fragment as the callback. onMapReady then adds a marker for each
 * content entry of type re.notifica.content.Marker while growing a bounding box around them. The
 * camera is fitted to that box only after the next layout pass, because the map view needs its
 * size first.
 */
package re.notifica.notification;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

import re.notifica.model.NotificareContent;
import re.notifica.ui.NotificationMapFragment;

public class Map extends NotificationMapFragment implements OnMapReadyCallback {

    private static final String TAG = "Map";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public Map() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        LatLngBounds latLngBounds = null;
        for (NotificareContent content : this.notification.getContent("re.notifica.content.Marker")) {
            JSONObject data = (JSONObject) content.getData();
            // optDouble gives NaN for a missing coordinate, and optString below gives an empty
            // title or snippet for a missing field.
            LatLng latLng = new LatLng(data.optDouble("latitude"), data.optDouble("longitude"));
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(data.optString("title"))
                    .snippet(data.optString("description")));

            // The first marker starts a zero-size box and later ones widen it. For markers at
            // (38.7, -9.1) and (41.1, -8.6), the box ends with a south-west corner of (38.7, -9.1)
            // and a north-east corner of (41.1, -8.6).
            if (latLngBounds == null) {
                latLngBounds = new LatLngBounds(latLng, latLng);
            } else {
                latLngBounds = latLngBounds.including(latLng);
            }
        }

        // With no markers, no view yet, or a dead tree observer, the camera is left where it is.
        if (latLngBounds != null) {
            final View mapView = this.getView();
            if (mapView != null) {
                if (mapView.getViewTreeObserver().isAlive()) {
                    final LatLngBounds bounds = latLngBounds;
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // remove listener to prevent multiple calls
                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Fits all markers in view with 50 pixels of padding on each side.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                        }
                    });
                }
            }
        }
    }
}
