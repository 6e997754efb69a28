/*
 * Wraps the device geocoder as an AddressLoader source and rejects an address whose own
 * coordinates lie beyond the radius. A null from the geocoder or a rejected address lets the
 * loader try its next source.
 */
package com.zendelix.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.zendelix.address.AddressSource;
import com.zendelix.geocoder.AndroidGeocoder;
import com.zendelix.geocoder.GeocodedAddress;

/**
 * Looks up addresses with the device's geocoder; an address whose own position lies farther than
 * the radius from the location is not taken.
 */
public final class DeviceAddressSource implements AddressLoader.Source {

    private final AndroidGeocoder geocoder;

    public DeviceAddressSource(Context context) {
        this.geocoder = new AndroidGeocoder(context);
    }

    @Override
    public AddressSource load(Location location, int radiusMeters) {
        Address address = geocoder.findAddress(location);
        if (address == null) {
            return null;
        }
        // An address without coordinates cannot be checked and is accepted whatever the radius.
        if (address.hasLatitude() && address.hasLongitude()) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    address.getLatitude(), address.getLongitude(), distance);
            // With a radius of 50, an address 80 m away gives null, while one exactly 50 m away is
            // kept.
            if (distance[0] > radiusMeters) {
                return null;
            }
        }
        return new GeocodedAddress(location, address);
    }
}
