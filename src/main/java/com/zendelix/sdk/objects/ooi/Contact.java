/*
 * Holds the contact details of a person or organization. Jackson fills the private fields through
 * the private no-argument constructor, and code creates or changes a contact only through Builder.
 * Builder.build copies all thirteen builder fields into a new Contact, and newBuilder copies them
 * back, so newBuilder().build() keeps every field. The social profile fields have no getters and
 * are reached only through JSON; cellPhone, fax and email have getters but no builder setters.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How to reach a person or organization: address, phones, e-mail, homepage, and the social
 * network profiles a user enters (JSON via ObjectMappers).
 */
public class Contact {

    private Address address;
    private String phone;
    private String cellPhone;
    private String fax;
    private String email;
    private String homepage;
    /**
     * None of the social profile fields has a getter, so these annotations are what make each one
     * a JSON property. The names repeat the field names, so renaming a field keeps its JSON key
     * only while the annotation stays.
     */
    @JsonProperty("facebook")
    private String facebook;
    @JsonProperty("google")
    private String google;
    @JsonProperty("instagram")
    private String instagram;
    @JsonProperty("linkedIn")
    private String linkedIn;
    @JsonProperty("twitter")
    private String twitter;
    @JsonProperty("xing")
    private String xing;
    @JsonProperty("youtube")
    private String youtube;

    /**
     * Lets Jackson create an empty contact before it sets the fields; application code goes
     * through builder() instead.
     */
    private Contact() {
    }

    private Contact(Builder builder) {
        this.address = builder.address;
        this.phone = builder.phone;
        this.cellPhone = builder.cellPhone;
        this.fax = builder.fax;
        this.email = builder.email;
        this.homepage = builder.homepage;
        this.facebook = builder.facebook;
        this.google = builder.google;
        this.instagram = builder.instagram;
        this.linkedIn = builder.linkedIn;
        this.twitter = builder.twitter;
        this.xing = builder.xing;
        this.youtube = builder.youtube;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding all of this contact. */
    public Builder newBuilder() {
        // Copies references, not values, so the new builder and this contact share the same
        // Address object. This is also the only way a builder gets cellPhone, fax or email,
        // because it has no setters for them.
        Builder builder = new Builder();
        builder.address = address;
        builder.phone = phone;
        builder.cellPhone = cellPhone;
        builder.fax = fax;
        builder.email = email;
        builder.homepage = homepage;
        builder.facebook = facebook;
        builder.google = google;
        builder.instagram = instagram;
        builder.linkedIn = linkedIn;
        builder.twitter = twitter;
        builder.xing = xing;
        builder.youtube = youtube;
        return builder;
    }

    public Address getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getHomepage() {
        return homepage;
    }

    public static final class Builder {

        private Address address;
        private String phone;
        private String cellPhone;
        private String fax;
        private String email;
        private String homepage;
        private String facebook;
        private String google;
        private String instagram;
        private String linkedIn;
        private String twitter;
        private String xing;
        private String youtube;

        private Builder() {
        }

        public Builder address(Address address) {
            this.address = address;
            return this;
        }

        public Builder phone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder homepage(String homepage) {
            this.homepage = homepage;
            return this;
        }

        public Builder facebook(String facebook) {
            this.facebook = facebook;
            return this;
        }

        public Builder google(String google) {
            this.google = google;
            return this;
        }

        public Builder instagram(String instagram) {
            this.instagram = instagram;
            return this;
        }

        public Builder linkedIn(String linkedIn) {
            this.linkedIn = linkedIn;
            return this;
        }

        public Builder twitter(String twitter) {
            this.twitter = twitter;
            return this;
        }

        public Builder xing(String xing) {
            this.xing = xing;
            return this;
        }

        public Builder youtube(String youtube) {
            this.youtube = youtube;
            return this;
        }

        /**
         * Each call makes a new Contact from the builder's current values, so one builder can
         * produce several contacts, and later setter calls do not change contacts already built.
         */
        public Contact build() {
            return new Contact(this);
        }
    }
}
