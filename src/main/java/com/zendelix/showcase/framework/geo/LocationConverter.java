package com.zendelix.showcase.framework.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.address.AddressSource;
import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.text.CoordinateFormat;

/**
 * Conversions between the platform's {@link Location}, the SDK's {@link ApiLocation},
 * {@link BoundingBox} and {@link Address}, and the map's {@link LatLng}/{@link LatLngBounds}.
 */
public final class LocationConverter {

    private LocationConverter() {
    }

    /** The platform location's position; its altitude is kept when it has one. */
    public static ApiLocation toApiLocation(Location location) {
        // Without altitude, null is passed rather than 0, so no height is made up.
        return new ApiLocation(location.getLatitude(), location.getLongitude(),
                location.hasAltitude() ? location.getAltitude() : null);
    }

    /** A map position as an SDK position (no altitude). */
    public static ApiLocation convert(LatLng latLng) {
        return new ApiLocation(latLng.getLatitude(), latLng.getLongitude());
    }

    /** A platform location at the SDK position, with its altitude when it has one. */
    public static Location toLocation(ApiLocation apiLocation) {
        // GPS_PROVIDER is only the provider name the Location carries; nothing is read from GPS.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(apiLocation.getLatitude());
        location.setLongitude(apiLocation.getLongitude());
        // Without altitude, the result's hasAltitude() stays false.
        if (apiLocation.hasAltitude()) {
            location.setAltitude(apiLocation.getAltitude());
        }
        return location;
    }

    public static LatLng toLatLng(ApiLocation apiLocation) {
        return new LatLng(apiLocation.getLatitude(), apiLocation.getLongitude());
    }

    public static LatLng locationToLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static LatLngBounds toLatLngBounds(BoundingBox box) {
        // LatLngBounds.from takes north, east, south, west in that order.
        return LatLngBounds.from(box.getNorthEast().getLatitude(), box.getNorthEast().getLongitude(),
                box.getSouthWest().getLatitude(), box.getSouthWest().getLongitude());
    }

    public static BoundingBox toBoundingBox(LatLngBounds bounds) {
        return BoundingBox.builder()
                .southWest(convert(bounds.getSouthWest()))
                .northEast(convert(bounds.getNorthEast()))
                .build();
    }

    /** The SDK address with the source's parts; county and state go in as further properties. */
    public static Address toAddress(AddressSource source) {
        return Address.builder()
                .street(source.getStreet())
                .housenumber(source.getHousenumber())
                .zipcode(source.getZipcode())
                .town(source.getTown())
                .country(source.getCountry())
                .set("county", source.getCounty())
                .set("state", source.getState())
                .build();
    }

    /** The position as decimal coordinates, e.g. for a waypoint without a title. */
    public static String formatLocation(ApiLocation location, Context context) {
        return OoiFormatter.create(context).getCoordinateFormatter()
                .format(location.getLatitude(), location.getLongitude())
                .format(CoordinateFormat.DECIMAL);
    }
}
