/*
 * Holds a map widget's own id, its HTML text and the ids of the objects it shows; apply passes it
 * to the visitor's map overload.
 */
package com.zendelix.sdk.objects.project;

import com.zendelix.sdk.objects.IdObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A widget showing a static map of content objects, given by their ids. The map image is the
 * widget's own ({@link #getId()}).
 */
public class PageWidgetMapItem extends PageWidgetItem {

    private String id;
    private String htmlText;
    /**
     * Starts empty, so JSON without dataIds leaves an empty list rather than null; the getter
     * hands out this list itself, so caller changes alter equality and hash code.
     */
    private List<IdObject> dataIds = new ArrayList<>();

    private PageWidgetMapItem() {
    }

    public String getId() {
        return id;
    }

    public String getHtmlText() {
        return htmlText;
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
        PageWidgetMapItem that = (PageWidgetMapItem) o;
        // List equality is order-sensitive: ids [a, b] and [b, a] make two otherwise identical
        // items unequal.
        return Objects.equals(id, that.id) && Objects.equals(htmlText, that.htmlText)
                && Objects.equals(dataIds, that.dataIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), id, htmlText, dataIds);
    }
}
