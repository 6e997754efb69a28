/*
 * Models a comment read from JSON or made by Builder, with answers, an experience date, an
 * assessment and the object it refers to. A builder from newBuilder copies the source's
 * experiencedAt and assessment at once, while answers and the referenced object are taken from the
 * source only when build runs the constructor.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.Collections;
import java.util.List;

/**
 * A comment, question, answer or review in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Comment extends OoiDetailed {

    private List<Comment> answers;
    private String experiencedAt;
    private double assessment;
    /**
     * "for" is a Java keyword, so the field takes another name and this maps it to the JSON
     * property.
     */
    @JsonProperty("for")
    private RelatedOoi forOoi;

    private Comment() {
    }

    private Comment(Builder builder) {
        super(builder);
        // The builder has no setter for answers: a copy keeps the source's list, and a fresh
        // builder leaves null, which getAnswers turns into an empty list.
        answers = builder.source != null ? builder.source.answers : null;
        experiencedAt = builder.experiencedAt;
        assessment = builder.assessment;
        // The source's object is the default and a non-null builder value replaces it, so the
        // builder can change it but never clear it; a fresh builder without forOoi gives null.
        forOoi = builder.source != null ? builder.source.forOoi : null;
        if (builder.forOoi != null) {
            forOoi = builder.forOoi;
        }
    }

    @Override
    public OoiType getType() {
        return OoiType.COMMENT;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Comment> getAnswers() {
        return answers != null ? answers : Collections.emptyList();
    }

    public String getExperiencedAt() {
        return experiencedAt;
    }

    /**
     * NON_DEFAULT leaves an assessment of 0.0 out of written JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getAssessment() {
        return assessment;
    }

    @JsonProperty("for")
    public RelatedOoi getFor() {
        return forOoi;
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
     * Builds a comment; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Comment> {

        private final Comment source;
        private String experiencedAt;
        private double assessment;
        private RelatedOoi forOoi;

        public Builder() {
            source = null;
        }

        Builder(Comment source) {
            super(source);
            this.source = source;
            // forOoi is not copied here; it stays null so the constructor falls back to the
            // source's value.
            experiencedAt = source.experiencedAt;
            assessment = source.assessment;
        }

        public Builder experiencedAt(String experiencedAt) {
            this.experiencedAt = experiencedAt;
            return this;
        }

        public Builder assessment(double assessment) {
            this.assessment = assessment;
            return this;
        }

        /** The object the comment is about (kept from the copied comment unless set). */
        public Builder forOoi(RelatedOoi forOoi) {
            this.forOoi = forOoi;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Comment build() {
            return new Comment(this);
        }
    }
}
