package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An image (or video, or audio) of a content object in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Image extends OoiDetailed {

    private VideoInfo videoInfo;

    private Image() {
    }

    private Image(Builder builder) {
        super(builder);
        videoInfo = builder.source != null ? builder.source.videoInfo : null;
    }

    @Override
    public OoiType getType() {
        return OoiType.IMAGE;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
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
     * Builds a image; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Image> {

        private final Image source;

        public Builder() {
            source = null;
        }

        Builder(Image source) {
            super(source);
            this.source = source;
        }

        /**
         * Starts from the id, title and category of a snippet.
         */
        public Builder(OoiSnippet snippet) {
            this();
            id(snippet.getId());
            title(snippet.getTitle());
            category(snippet.getCategory());
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Image build() {
            return new Image(this);
        }
    }
}
