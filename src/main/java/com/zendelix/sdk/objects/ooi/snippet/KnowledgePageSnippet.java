package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;

/**
 * A knowledge page as lists and teasers show it (JSON via ObjectMappers).
 */
public class KnowledgePageSnippet extends OoiSnippet {

    private String teaserTitle;
    private IdObject teaserImage;

    /**
     * The accessor is providesPageLink(), not a get or is name, so this annotation is what binds
     * the field to the JSON property.
     */
    @JsonProperty("providesPageLink")
    private boolean providesPageLink;

    protected KnowledgePageSnippet() {
    }

    public String getTeaserTitle() {
        return teaserTitle;
    }

    /** The image of the teaser, its id may also be a URL; may be null. */
    public IdObject getTeaserImage() {
        return teaserImage;
    }

    /** @return true when the teaser leads on to the full page */
    public boolean providesPageLink() {
        return providesPageLink;
    }

    /**
     * Dispatches to handle(KnowledgePageSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
