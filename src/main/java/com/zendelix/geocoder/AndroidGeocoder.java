package com.zendelix.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder ({@link Geocoder}); finds nothing where the device has none or is offline.
 */
public final class AndroidGeocoder implements GeocoderChain.Geocoder {

    private final Context context;

    public AndroidGeocoder(Context context) {
        // Keeps the application context, so a geocoder held for long does not hold an activity.
        this.context = context.getApplicationContext();
    }

    /** The device's address of the location, or null. */
    public Address findAddress(Location location) {
        // With no geocoder service on the device, answer null without asking.
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // This blocking form is deprecated on newer API levels; GeocoderChain says to call it
            // off the main thread.
            @SuppressWarnings("deprecation")
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // At most one result is asked for; a null or empty list means no address.
            return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
        } catch (IOException | IllegalArgumentException e) {
            // No network or service, or a position out of range
            return null;
        }
    }

    @Override
    public GeocodedAddress geocode(Location location) {
        Address address = findAddress(location);
        // Null when nothing was found, so a chain goes on to its next geocoder.
        return address != null ? new GeocodedAddress(location, address) : null;
    }
}
