/*
 * Describes which content object another object points at: an id and a type that identify it, plus
 * an optional title, category and location for display. Instances are read from JSON or assembled
 * with builder(), whose setters cover all five fields. There is no newBuilder, so a changed
 * reference is built anew. isValid() reports whether the id and type needed to look the object up
 * are both present.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A reference to the content object that comments, images, tasks or an offline map belong to
 * (JSON via ObjectMappers).
 */
public class RelatedOoi {

    private String id;
    private OoiType type;
    @JsonProperty("title")
    private String title;
    @JsonProperty("category")
    private Category category;
    @JsonProperty("point")
    private ApiLocation point;

    private RelatedOoi() {
    }

    private RelatedOoi(Builder builder) {
        this.id = builder.id;
        this.type = builder.type;
        this.title = builder.title;
        this.category = builder.category;
        this.point = builder.point;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public OoiType getType() {
        return type;
    }

    /** May be null. */
    public Category getCategory() {
        return category;
    }

    /**
     * A reference is usable only when it names both the object's id and its type.
     */
    @JsonIgnore
    public boolean isValid() {
        // A title, category or point does not count towards validity; e.g. id "abc" with a null
        // type gives false.
        return id != null && type != null;
    }

    public static final class Builder {

        private String id;
        private OoiType type;
        private String title;
        private Category category;
        private ApiLocation point;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder type(OoiType type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        public Builder point(ApiLocation point) {
            this.point = point;
            return this;
        }

        public RelatedOoi build() {
            return new RelatedOoi(this);
        }
    }
}
