package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.RelatedOoi;

/**
 * A comment (review, question, post or answer) as lists and maps show it (JSON via ObjectMappers).
 */
public class CommentSnippet extends OoiSnippet {

    /**
     * A primitive: 0 when the JSON has no rating, e.g. for a question or an answer.
     */
    private double assessment;
    /**
     * "for" is a Java keyword, so the field is for_ while the JSON keeps the key "for".
     */
    @JsonProperty("for")
    private RelatedOoi for_;

    protected CommentSnippet() {
    }

    /** The rating given with a review. */
    public double getAssessment() {
        return assessment;
    }

    /** The object the comment is about. */
    public RelatedOoi getFor() {
        return for_;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
