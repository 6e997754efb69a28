package com.zendelix.geocoder;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks its geocoders in the order they were added and answers with the first address found.
 */
public final class GeocoderChain {

    /** Finds the address of a location; may block. */
    public interface Geocoder {
        /** @return the address, or null when none is known */
        GeocodedAddress geocode(Location location);
    }

    /**
     * The order of adding is the order of asking.
     */
    private final List<Geocoder> geocoders = new ArrayList<>();

    private GeocoderChain() {
    }

    public static GeocoderChain create() {
        return new GeocoderChain();
    }

    /**
     * Returns the chain, so geocoders can be added one after another in a single expression.
     */
    public GeocoderChain add(Geocoder geocoder) {
        geocoders.add(geocoder);
        return this;
    }

    /** Blocks while the geocoders work; call it off the main thread. */
    public GeocodedAddress geocode(Location location) {
        // Stops at the first non-null answer and calls no later geocoder; an empty chain, or one
        // where none answers, gives null.
        for (Geocoder geocoder : geocoders) {
            GeocodedAddress address = geocoder.geocode(location);
            if (address != null) {
                return address;
            }
        }
        return null;
    }
}
