package com.zendelix.sdk.objects.project;

import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.Objects;

/**
 * A teaser widget: title, HTML text, an optional image and a button linking to a URL, on an optional
 * background color.
 */
public class PageWidgetTeaserItem extends PageWidgetItem {

    /** Where the text sits next to the image. */
    public enum Appearance {
        RIGHT
    }

    private String htmlText;
    private Image image;
    private String buttonText;
    private String buttonUrl;
    private String backgroundColor;
    private boolean textColorLight;
    private Appearance appearance;

    /**
     * Instances come only from deserialization: the constructor is private and the class has no
     * setters.
     */
    private PageWidgetTeaserItem() {
    }

    public String getHtmlText() {
        return htmlText;
    }

    /** May be null. */
    public Image getImage() {
        return image;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getButtonUrl() {
        return buttonUrl;
    }

    /** A color string, or null for the default background. */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isTextColorLight() {
        return textColorLight;
    }

    public Appearance getAppearance() {
        return appearance;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    @Override
    public boolean equals(Object o) {
        // The cast below assumes PageWidgetItem.equals has already returned false for null and for
        // objects of another class.
        if (!super.equals(o)) {
            return false;
        }
        PageWidgetTeaserItem that = (PageWidgetTeaserItem) o;
        return textColorLight == that.textColorLight && appearance == that.appearance
                && Objects.equals(htmlText, that.htmlText) && Objects.equals(image, that.image)
                && Objects.equals(buttonText, that.buttonText) && Objects.equals(buttonUrl, that.buttonUrl)
                && Objects.equals(backgroundColor, that.backgroundColor);
    }

    @Override
    public int hashCode() {
        // Every field compared in equals must be listed here too, along with the inherited hash,
        // or equal items could hash differently.
        return Objects.hash(super.hashCode(), htmlText, image, buttonText, buttonUrl, backgroundColor,
                textColorLight, appearance);
    }
}
