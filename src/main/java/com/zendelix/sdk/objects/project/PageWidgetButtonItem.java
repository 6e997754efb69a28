/*
 * Describes a page widget with HTML text, a button label and a button URL; equals adds these three
 * strings to what the base widget compares, and hashCode mixes in the same three.
 */
package com.zendelix.sdk.objects.project;

import java.util.Objects;

/**
 * A widget with an HTML text and a button linking to a URL.
 */
public class PageWidgetButtonItem extends PageWidgetItem {

    private String htmlText;
    private String buttonText;
    private String buttonUrl;

    private PageWidgetButtonItem() {
    }

    public String getHtmlText() {
        return htmlText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getButtonUrl() {
        return buttonUrl;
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
        // Reached only after super.equals returned true, which this cast relies on to rule out
        // null and other classes.
        PageWidgetButtonItem that = (PageWidgetButtonItem) o;
        return Objects.equals(htmlText, that.htmlText) && Objects.equals(buttonText, that.buttonText)
                && Objects.equals(buttonUrl, that.buttonUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), htmlText, buttonText, buttonUrl);
    }
}
