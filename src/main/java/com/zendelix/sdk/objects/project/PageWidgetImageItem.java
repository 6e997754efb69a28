/*
 * Holds an image widget's HTML text, image and collapsible flag, read-only after creation;
 * equality extends the base type and title check with these three fields.
 */
package com.zendelix.sdk.objects.project;

import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.Objects;

/**
 * A widget showing an image with an HTML text, optionally collapsible.
 */
public class PageWidgetImageItem extends PageWidgetItem {

    private String htmlText;
    private Image image;
    private boolean collapsible;

    /**
     * There is no public way to build one, so instances come from reflection, such as the Jackson
     * mapping declared on the base class.
     */
    private PageWidgetImageItem() {
    }

    public String getHtmlText() {
        return htmlText;
    }

    public Image getImage() {
        return image;
    }

    public boolean isCollapsible() {
        return collapsible;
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
        // The base equals has already rejected null and other classes, so this cast is safe.
        PageWidgetImageItem that = (PageWidgetImageItem) o;
        return collapsible == that.collapsible && Objects.equals(htmlText, that.htmlText)
                && Objects.equals(image, that.image);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), htmlText, image, collapsible);
    }
}
