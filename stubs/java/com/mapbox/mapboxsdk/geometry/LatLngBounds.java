/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): a geographical rectangle, Parcelable
 * so that it can travel in an Intent.
 */
package com.mapbox.mapboxsdk.geometry;

import android.os.Parcel;
import android.os.Parcelable;

public class LatLngBounds implements Parcelable {

    private final double latitudeNorth;
    private final double longitudeEast;
    private final double latitudeSouth;
    private final double longitudeWest;

    LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        this.latitudeNorth = northLatitude;
        this.longitudeEast = eastLongitude;
        this.latitudeSouth = southLatitude;
        this.longitudeWest = westLongitude;
    }

    /**
     * The four values are taken as given, while the SDK rejects latitudes that are out of range or
     * not finite, and a north edge below the south one.
     */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public LatLng getNorthEast() {
        return new LatLng(latitudeNorth, longitudeEast);
    }

    public LatLng getSouthWest() {
        return new LatLng(latitudeSouth, longitudeWest);
    }

    public double getLonWest() {
        return longitudeWest;
    }

    public double getLonEast() {
        return longitudeEast;
    }

    public double getLatNorth() {
        return latitudeNorth;
    }

    public double getLatSouth() {
        return latitudeSouth;
    }

    /** Whether the position lies inside the rectangle, edges included. */
    public boolean contains(LatLng latLng) {
        double latitude = latLng.getLatitude();
        double longitude = latLng.getLongitude();
        // There is no wrap across the antimeridian here, so a rectangle whose west edge lies east
        // of its east edge contains nothing, while the SDK treats it as crossing the 180th
        // meridian.
        return latitude <= latitudeNorth && latitude >= latitudeSouth
                && longitude <= longitudeEast && longitude >= longitudeWest;
    }

    /** Width in degrees of longitude. */
    public double getLongitudeSpan() {
        return Math.abs(longitudeEast - longitudeWest);
    }

    /** The middle of the rectangle, halfway in latitude and in longitude. */
    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitudeNorth);
        out.writeDouble(longitudeEast);
        out.writeDouble(latitudeSouth);
        out.writeDouble(longitudeWest);
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        @Override
        public LatLngBounds createFromParcel(Parcel in) {
            return new LatLngBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };

    /** Collects positions; build() gives the smallest rectangle holding them all (at least two). */
    public static final class Builder {
        private final java.util.List<LatLng> latLngs = new java.util.ArrayList<>();

        public Builder include(LatLng latLng) {
            latLngs.add(latLng);
            return this;
        }

        public LatLngBounds build() {
            if (latLngs.size() < 2) {
                throw new IllegalArgumentException("Cannot create a LatLngBounds from " + latLngs.size() + " items");
            }
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng latLng : latLngs) {
                north = Math.max(north, latLng.getLatitude());
                south = Math.min(south, latLng.getLatitude());
                east = Math.max(east, latLng.getLongitude());
                west = Math.min(west, latLng.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
