/*
 * Describes a page widget with HTML text, a layout choice and a list of content ids; equals and
 * hashCode add these three values to the base widget's comparison, so equal widgets get equal hash
 * codes.
 */
package com.zendelix.sdk.objects.project;

import com.zendelix.sdk.objects.IdObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A widget listing content objects, given by their ids, in one of several appearances.
 */
public class PageWidgetDatalistItem extends PageWidgetItem {

    /** How the list is laid out. */
    public enum Appearance {
        FLAT_SNIPPET,
        IMAGE_SNIPPET,
        LIST_SNIPPET,
        SINGLE_SLIDER,
        SNIPPET_SLIDER_LARGE,
        TILE_SLIDER,
        TILE_SNIPPET
    }

    private String htmlText;
    private Appearance appearance;
    /**
     * Starts empty, so a widget read from JSON without a dataIds property returns an empty list
     * rather than null.
     */
    private List<IdObject> dataIds = new ArrayList<>();

    private PageWidgetDatalistItem() {
    }

    public String getHtmlText() {
        return htmlText;
    }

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
        PageWidgetDatalistItem that = (PageWidgetDatalistItem) o;
        // Ids are compared element by element in order, so the same ids in another order make two
        // widgets unequal.
        return appearance == that.appearance && Objects.equals(htmlText, that.htmlText)
                && Objects.equals(dataIds, that.dataIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), htmlText, appearance, dataIds);
    }
}
