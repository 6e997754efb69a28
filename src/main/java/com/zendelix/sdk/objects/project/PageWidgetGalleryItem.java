package com.zendelix.sdk.objects.project;

import com.zendelix.sdk.objects.IdObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A widget showing the images of content objects, given by their ids, as a gallery.
 */
public class PageWidgetGalleryItem extends PageWidgetItem {

    /** How the gallery is laid out. */
    public enum Appearance {
        GALLERY_SINGLE_SLIDER,
        GALLERY_SLIDER_MEDIUM,
        GALLERY_SQUARE_GRID,
        GALLERY_TEASER_LARGE
    }

    private Appearance appearance;
    /**
     * Starts empty, so the getter returns an empty list when the JSON has no dataIds.
     */
    private List<IdObject> dataIds = new ArrayList<>();

    private PageWidgetGalleryItem() {
    }

    /** May be null. */
    public Appearance getAppearance() {
        return appearance;
    }

    public List<IdObject> getDataIds() {
        return dataIds;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        PageWidgetGalleryItem that = (PageWidgetGalleryItem) o;
        // Two galleries without an appearance are equal when the rest matches, and the order of
        // dataIds matters.
        return appearance == that.appearance && Objects.equals(dataIds, that.dataIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), appearance, dataIds);
    }
}
