/*
 * Models a document of a content object in full, adding a url to the shared detailed fields.
 * Instances come from JSON reading or from the nested Builder. The builder has no url setter, so
 * build copies the url only from the document that newBuilder started from.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A document (file) of a content object (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Document extends OoiDetailed {

    private String url;

    private Document() {
    }

    private Document(Builder builder) {
        super(builder);
        // A builder made by builder() has no source, so Document.builder().build() gives a
        // document whose getUrl() is null.
        url = builder.source != null ? builder.source.url : null;
    }

    @Override
    public OoiType getType() {
        return OoiType.DOCUMENT;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a document; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Document> {

        /**
         * The document newBuilder copied, or null; build reads its url from here.
         */
        private final Document source;

        public Builder() {
            source = null;
        }

        /**
         * Package-private, so it is reached only through newBuilder, which passes the current
         * document.
         */
        Builder(Document source) {
            super(source);
            this.source = source;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Document build() {
            return new Document(this);
        }
    }
}
