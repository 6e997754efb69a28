/*
 * Adapts an AddressDelegate to AddressLoader.Source by passing the location and radius straight
 * through; a delegate without its own findAddress gives null, so the loader tries its next source.
 */
package com.zendelix.geocoding;

import android.location.Location;

import com.zendelix.address.AddressSource;

/**
 * Looks up addresses in an {@link AddressDelegate}.
 */
public final class DelegateAddressSource implements AddressLoader.Source {

    private final AddressDelegate delegate;

    public DelegateAddressSource(AddressDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public AddressSource load(Location location, int radiusMeters) {
        return delegate.findAddress(location, radiusMeters);
    }
}
