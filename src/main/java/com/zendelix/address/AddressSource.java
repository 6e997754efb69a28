package com.zendelix.address;

/**
 * The parts of a postal address, each null when unknown; named as in the SDK's
 * {@code Address}.
 */
public interface AddressSource {

    /**
     * Each part may be null on its own, so a street can come without a house number.
     */
    String getStreet();

    String getHousenumber();

    String getZipcode();

    String getTown();

    String getCounty();

    String getState();

    String getCountry();
}
