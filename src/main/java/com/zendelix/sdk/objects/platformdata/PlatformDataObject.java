package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An entry of the platform's reference data, such as a license, a country code or a qualification
 * (JSON via ObjectMappers).
 */
public class PlatformDataObject {

    private String id;
    private String title;

    private PlatformDataObject() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Whether the entry has a non-empty id and a non-empty title. */
    @JsonIgnore
    public boolean isValid() {
        // JsonIgnore keeps this out of the JSON. Example: id "a" with an empty title is invalid,
        // while a title of only spaces passes.
        return id != null && !id.isEmpty() && title != null && !title.isEmpty();
    }

    public static class Builder {

        private String id;
        private String title;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public PlatformDataObject build() {
            // A new object on every call, so one builder can build several entries.
            PlatformDataObject object = new PlatformDataObject();
            object.id = id;
            object.title = title;
            return object;
        }
    }
}
