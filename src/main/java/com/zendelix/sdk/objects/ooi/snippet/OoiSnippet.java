package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The short form of a content object as lists and maps show it (JSON via ObjectMappers, with
 * {@link OoiSnippetMixin}: the {@code type} chooses the subclass).
 */
public class OoiSnippet implements Identifiable, Ooi {

    private String id;
    private String title;
    private OoiType type;
    private Category category;
    private ApiLocation point;
    private Meta meta;
    private IdObject primaryImage;
    private RelatedRegion primaryRegion;
    private String teaserText;
    /**
     * Starts empty, but an explicit null in the JSON can leave it null, hence the null checks
     * below.
     */
    private List<Label> labels = new ArrayList<>();
    private CommunityInfo communityInfo;

    protected OoiSnippet() {
    }

    /** Copies the values of another snippet, with another meta (for builders of subclasses). */
    protected OoiSnippet(OoiSnippet snippet, Meta meta) {
        this.id = snippet.id;
        this.title = snippet.title;
        this.type = snippet.type;
        this.category = snippet.category;
        this.point = snippet.point;
        this.meta = meta;
        this.primaryImage = snippet.primaryImage;
        this.primaryRegion = snippet.primaryRegion;
        this.teaserText = snippet.teaserText;
        // The list is shared with the source snippet, not copied, so a change to one shows in the
        // other.
        this.labels = snippet.labels;
        this.communityInfo = snippet.communityInfo;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public OoiType getType() {
        return type;
    }

    /** May be null. */
    public Category getCategory() {
        return category;
    }

    /** May be null. */
    public ApiLocation getPoint() {
        return point;
    }

    /** May be null. */
    public Meta getMeta() {
        return meta;
    }

    /** May be null. */
    public IdObject getPrimaryImage() {
        return primaryImage;
    }

    /** May be null. */
    public RelatedRegion getPrimaryRegion() {
        return primaryRegion;
    }

    public String getTeaserText() {
        return teaserText;
    }

    /** Never null. */
    public List<Label> getLabels() {
        // A fresh empty list when null, so adding to the returned list then changes nothing stored
        // here.
        return labels != null ? labels : new ArrayList<>();
    }

    /** Ratings and followers; may be null. */
    public CommunityInfo getCommunityInfo() {
        return communityInfo;
    }

    public boolean hasLabel(Label label) {
        return labels != null && labels.contains(label);
    }

    /** Hands this snippet to the action's {@code handle} method for its class. */
    public void apply(OoiSnippetAction action) {
        // Each subclass with its own handle overload overrides this; a class that does not, such
        // as OtherSnippet, ends up here.
        action.handle(this);
    }
}
