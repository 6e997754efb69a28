package com.zendelix.geocoding;

import android.location.Location;

import com.zendelix.address.AddressSource;

/**
 * Addresses the app itself knows, e.g. of saved places; by default none.
 */
public interface AddressDelegate {

    /** @return the known address of a place within {@code radiusMeters} of the location, or null */
    default AddressSource findAddress(Location location, int radiusMeters) {
        // Null means no known address, so the loader asks its next source.
        return null;
    }
}
