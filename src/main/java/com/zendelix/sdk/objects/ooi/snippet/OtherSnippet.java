package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Meta;

/**
 * A snippet for something that is not content of its own (an offline map, a waypoint, a buddy
 * beacon ...); its {@link #getData() data} says what (JSON via ObjectMappers).
 */
public class OtherSnippet extends OoiSnippet {

    private OtherSnippetData data;
    private BoundingBox bbox;

    protected OtherSnippet() {
    }

    /**
     * Base values come from the source snippet with the builder's meta; bbox is taken here because
     * the base constructor does not know it.
     */
    private OtherSnippet(Builder builder) {
        super(builder.snippet, builder.meta);
        this.data = builder.data;
        this.bbox = builder.snippet.bbox;
    }

    /** A builder that starts from this snippet's values. */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /** May be null. */
    public OtherSnippetData getData() {
        return data;
    }

    /** The area the snippet covers; may be null. */
    public BoundingBox getBbox() {
        return bbox;
    }

    public static class Builder {

        private final OtherSnippet snippet;
        private OtherSnippetData data;
        private Meta meta;

        /**
         * Defaults to the source's data and meta, so build() without changes gives a new snippet
         * with the same values.
         */
        private Builder(OtherSnippet snippet) {
            this.snippet = snippet;
            this.data = snippet.data;
            this.meta = snippet.getMeta();
        }

        public Builder data(OtherSnippetData data) {
            this.data = data;
            return this;
        }

        public Builder meta(Meta meta) {
            this.meta = meta;
            return this;
        }

        public OtherSnippet build() {
            return new OtherSnippet(this);
        }
    }
}
