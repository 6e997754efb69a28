package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.VideoInfo;

import java.util.List;

/**
 * An image as lists and maps show it (JSON via ObjectMappers). Its relations tell the roles the
 * image has for its object (primary image, gallery ...).
 */
public class ImageSnippet extends OoiSnippet {

    /** A role of an image for the object it belongs to. */
    public enum Relation {
        IS_PRIMARY,
        IS_GALLERY,
        IS_PROFILE,
        IS_BACKGROUND
    }

    private List<Relation> relations;
    private AudioInfo audioInfo;
    private VideoInfo videoInfo;

    protected ImageSnippet() {
    }

    /** May be null. */
    public List<Relation> getRelations() {
        return relations;
    }

    /** Set when the image comes with audio; may be null. */
    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    /** Set when the image stands for a video; may be null. */
    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * False both when relations is null and when the role is missing; an image can hold several
     * roles at once.
     */
    public boolean hasRelation(Relation relation) {
        return relations != null && relations.contains(relation);
    }

    /**
     * Overridden so the action receives an ImageSnippet, not a plain OoiSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
