package com.zendelix.sdk.objects.community.incentives;

import com.zendelix.sdk.objects.project.IconFontIcon;

/**
 * A banner on My Page that invites ViewRanger users (JSON via ObjectMappers): texts, an icon, a
 * button linking to a URL, and its colors.
 */
public class ViewRangerBanner {

    private String title;
    private String text;
    /**
     * May be null when the JSON has no icon.
     */
    private IconFontIcon icon;
    private String buttonText;
    /**
     * Kept as the raw string; it is never checked here.
     */
    private String buttonUrl;
    private String bgColor;
    /**
     * Boxed, so null means not given, which is not the same as false.
     */
    private Boolean textColorLight;

    private ViewRangerBanner() {
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public IconFontIcon getIcon() {
        return icon;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getButtonUrl() {
        return buttonUrl;
    }

    /** A color string, may be null. */
    public String getBgColor() {
        return bgColor;
    }

    /** Whether the texts are light (on a dark background); may be null. */
    public Boolean getTextColorLight() {
        return textColorLight;
    }
}
