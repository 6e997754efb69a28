/*
 * Holds a location and, when one was found, the platform Address for it. Each part getter reads
 * one Address field and returns null when there is no Address, so an instance built from the
 * location alone reports no parts. getDisplayName builds on those getters and falls back to the
 * feature name, then to the coordinates.
 */
package com.zendelix.geocoder;

import android.location.Address;
import android.location.Location;

import com.zendelix.address.AddressSource;

import java.util.Locale;

/**
 * The address found for a location; built from the location alone it has no parts and is named
 * by its coordinates.
 */
public class GeocodedAddress implements AddressSource {

    private final Location location;
    /**
     * Null for an instance built from the location alone; every getter checks it before reading.
     */
    private final Address address;

    public GeocodedAddress(Location location) {
        this(location, null);
    }

    public GeocodedAddress(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    /**
     * A short name: street and number with the town, or the town, or the coordinates, e.g.
     * "Main Street 5, Springfield" or "47.12345, 11.12345".
     */
    public String getDisplayName() {
        String street = getStreet();
        // The number is only appended to a street, so a house number without a street never shows
        // in the name.
        if (street != null && getHousenumber() != null) {
            street = street + " " + getHousenumber();
        }
        String town = getTown();
        if (street != null && town != null) {
            return street + ", " + town;
        }
        if (street != null) {
            return street;
        }
        if (town != null) {
            return town;
        }
        // Reached only when both street and town are null, e.g. for a place known just by its
        // feature name.
        if (address != null && address.getFeatureName() != null) {
            return address.getFeatureName();
        }
        // Locale.US keeps a decimal point on any device, e.g. 47.123456, 11.1 gives "47.12346,
        // 11.10000".
        return String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
    }

    @Override
    public String getStreet() {
        return address != null ? address.getThoroughfare() : null;
    }

    @Override
    public String getHousenumber() {
        return address != null ? address.getSubThoroughfare() : null;
    }

    @Override
    public String getZipcode() {
        return address != null ? address.getPostalCode() : null;
    }

    @Override
    public String getTown() {
        return address != null ? address.getLocality() : null;
    }

    @Override
    public String getCounty() {
        return address != null ? address.getSubAdminArea() : null;
    }

    @Override
    public String getState() {
        return address != null ? address.getAdminArea() : null;
    }

    @Override
    public String getCountry() {
        return address != null ? address.getCountryName() : null;
    }
}
