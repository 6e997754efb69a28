package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A postal address. Besides its named parts it keeps any further properties by key (e.g.
 * "title", "county", "state"), read with {@link #get(String)} and set with
 * {@link Builder#set(String, Object)}; in JSON they sit beside the named parts (JSON via
 * ObjectMappers).
 */
public class Address {

    private String street;
    private String housenumber;
    private String zipcode;
    private String town;
    private String country;
    /**
     * countryCode has no getter, so this annotation is what lets JSON read and write the field.
     */
    @JsonProperty("countryCode")
    private String countryCode;
    /**
     * A LinkedHashMap keeps the keys in the order they were added, and JSON writes them in that
     * order.
     */
    private final Map<String, Object> additional = new LinkedHashMap<>();

    private Address() {
    }

    private Address(Builder builder) {
        this.street = builder.street;
        this.housenumber = builder.housenumber;
        this.zipcode = builder.zipcode;
        this.town = builder.town;
        this.country = builder.country;
        this.countryCode = builder.countryCode;
        // The map is copied, so builder changes after build() do not reach this address. The
        // values themselves are shared.
        this.additional.putAll(builder.additional);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding all of this address, further properties included. */
    public Builder newBuilder() {
        Builder builder = new Builder()
                .street(street)
                .housenumber(housenumber)
                .zipcode(zipcode)
                .town(town)
                .country(country)
                .countryCode(countryCode);
        // Copied the same way, so builder changes leave this address untouched.
        builder.additional.putAll(additional);
        return builder;
    }

    public String getStreet() {
        return street;
    }

    public String getHousenumber() {
        return housenumber;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getTown() {
        return town;
    }

    /** The country's display name. */
    public String getCountry() {
        return country;
    }

    /**
     * @return the further property stored under the key, or null
     */
    public Object get(String key) {
        return additional.get(key);
    }

    /**
     * Each entry is written as a top-level JSON property beside the named parts.
     */
    @JsonAnyGetter
    private Map<String, Object> additional() {
        return additional;
    }

    @JsonAnySetter
    private void putAdditional(String key, Object value) {
        // Null JSON values are dropped, matching Builder#set, where null removes the key. So get()
        // returns null either way.
        if (value != null) {
            additional.put(key, value);
        }
    }

    public static final class Builder {

        private String street;
        private String housenumber;
        private String zipcode;
        private String town;
        private String country;
        private String countryCode;
        private final Map<String, Object> additional = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder street(String street) {
            this.street = street;
            return this;
        }

        public Builder housenumber(String housenumber) {
            this.housenumber = housenumber;
            return this;
        }

        public Builder zipcode(String zipcode) {
            this.zipcode = zipcode;
            return this;
        }

        public Builder town(String town) {
            this.town = town;
            return this;
        }

        /** @param country the country's display name */
        public Builder country(String country) {
            this.country = country;
            return this;
        }

        /** @param countryCode the ISO 3166 code */
        public Builder countryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        /**
         * Stores a further property under the key; a null value removes it.
         */
        public Builder set(String key, Object value) {
            if (value == null) {
                additional.remove(key);
            } else {
                additional.put(key, value);
            }
            return this;
        }

        public Address build() {
            return new Address(this);
        }
    }
}
