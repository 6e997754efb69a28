package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.objects.ooi.snippet.AudioInfo;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An image (or video, or audio) of a content object in full (JSON via ObjectMappers). Its relations
 * tell the roles the image has for its object, as {@link ImageSnippet}'s do (same property).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Image extends OoiDetailed {

    private VideoInfo videoInfo;
    private AudioInfo audioInfo;
    private List<ImageSnippet.Relation> relations;

    private Image() {
    }

    private Image(Builder builder) {
        super(builder);
        // Video and audio have no setters; they come only from the copied image, otherwise null.
        videoInfo = builder.source != null ? builder.source.videoInfo : null;
        audioInfo = builder.source != null ? builder.source.audioInfo : null;
        // The built image holds the builder's list itself, so relations added to this builder
        // later show up in it too.
        relations = builder.relations;
    }

    @Override
    public OoiType getType() {
        return OoiType.IMAGE;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /** Set when the image comes with audio; may be null. */
    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ImageSnippet.Relation> getRelations() {
        return relations != null ? relations : Collections.emptyList();
    }

    public boolean hasRelation(ImageSnippet.Relation relation) {
        // False when no relation was ever set, without building an empty list.
        return relations != null && relations.contains(relation);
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
        private List<ImageSnippet.Relation> relations;

        public Builder() {
            source = null;
        }

        Builder(Image source) {
            super(source);
            this.source = source;
            // Copied into a new list so that addRelation() on this builder never changes the
            // source image.
            relations = source.relations != null ? new ArrayList<>(source.relations) : null;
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

        /**
         * Gives the image one more role; a role it already has is kept once.
         */
        public Builder addRelation(ImageSnippet.Relation relation) {
            if (relations == null) {
                relations = new ArrayList<>();
            }
            // This is a linear search, which is enough for a short list of roles.
            if (!relations.contains(relation)) {
                relations.add(relation);
            }
            return this;
        }

        /** Sets the licence in the image's meta; null clears it. */
        public Builder license(License license) {
            return meta(metaBuilder().license(license).build());
        }

        /** Sets the author in the image's meta; null clears it. */
        public Builder author(Author author) {
            return meta(metaBuilder().author(author).build());
        }

        /** Sets the source in the image's meta; null clears it. */
        public Builder source(Source source) {
            return meta(metaBuilder().source(source).build());
        }

        /**
         * Starts from the current meta, so setting one entry keeps the rest of the meta.
         */
        private Meta.Builder metaBuilder() {
            return meta != null ? meta.newBuilder() : Meta.builder();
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
