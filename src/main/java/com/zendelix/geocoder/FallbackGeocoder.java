package com.zendelix.geocoder;

import android.location.Location;

/**
 * The last resort of a chain: the location itself, named by its coordinates.
 */
public final class FallbackGeocoder implements GeocoderChain.Geocoder {

    @Override
    public GeocodedAddress geocode(Location location) {
        // Never null, so a chain ending here always answers with an address.
        return new GeocodedAddress(location);
    }
}
