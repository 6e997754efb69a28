package com.zendelix.geocoding;

import android.location.Location;

import com.zendelix.address.AddressSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the address of a location in its sources, in the order they were added, and answers
 * with the first one found.
 */
public final class AddressLoader {

    /** A place to look up addresses; may block. */
    public interface Source {
        /** @return the address of a place within {@code radiusMeters} of the location, or null */
        AddressSource load(Location location, int radiusMeters);
    }

    private final List<Source> sources = new ArrayList<>();

    private AddressLoader() {
    }

    public static AddressLoader create() {
        return new AddressLoader();
    }

    /**
     * Returns the loader, so sources can be added in a row; the order added is the order asked.
     */
    public AddressLoader add(Source source) {
        sources.add(source);
        return this;
    }

    /** Blocks while the sources work; call it off the main thread. */
    public AddressSource load(Location location, int radiusMeters) {
        // Stops at the first non-null address and asks no later source; an empty loader, or one
        // where none answers, gives null.
        for (Source source : sources) {
            AddressSource address = source.load(location, radiusMeters);
            if (address != null) {
                return address;
            }
        }
        return null;
    }
}
