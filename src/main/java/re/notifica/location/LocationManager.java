/*
 * Declares the contract for a location provider: switching updates on and off, exposing the last
 * fix and a geocoder, and taking the updates and region transitions that receivers deliver.
 */
package re.notifica.location;

import android.location.Geocoder;
import android.location.Location;

import re.notifica.model.NotificareRegion;

/**
 * Location updates and region monitoring of a services provider.
 */
public interface LocationManager {

    void enableLocationUpdates();

    void disableLocationUpdates();

    Location getLastKnownLocation();

    Geocoder getGeocoder();

    void handleLocationUpdate(Location location);

    void handleRegionEnter(NotificareRegion region);

    void handleRegionExit(NotificareRegion region);
}
