package com.zendelix.sdk.objects.project;

/**
 * An icon of the platform's icon font, known by its name (JSON via ObjectMappers). The app turns the
 * name into an image URL through {@code IconFontIconQuery}.
 */
public class IconFontIcon {

    /**
     * Divider widgets compare and hash icons by this name alone.
     */
    private String name;

    private IconFontIcon() {
    }

    public String getName() {
        return name;
    }
}
