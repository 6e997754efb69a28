/*
 * Holds a text widget's HTML and collapsible flag; apply selects the visitor's text overload.
 */
package com.zendelix.sdk.objects.project;

import java.util.Objects;

/**
 * A widget showing an HTML text, optionally collapsible.
 */
public class PageWidgetTextItem extends PageWidgetItem {

    private String htmlText;
    private boolean collapsible;

    private PageWidgetTextItem() {
    }

    public String getHtmlText() {
        return htmlText;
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
        // The base check returns false for null or for another class, so the cast below cannot
        // fail.
        if (!super.equals(o)) {
            return false;
        }
        PageWidgetTextItem that = (PageWidgetTextItem) o;
        return collapsible == that.collapsible && Objects.equals(htmlText, that.htmlText);
    }

    @Override
    public int hashCode() {
        // Folds in the base hash so that items equal by equals also share a hash code.
        return Objects.hash(super.hashCode(), htmlText, collapsible);
    }
}
