package com.zendelix.sdk.objects.category;

import java.util.Objects;

/**
 * The icon of a category: an image id and a background color such as "#4A90E2" (JSON via
 * ObjectMappers).
 */
public class Icon {

    private String id;
    private String color;
    private String url;

    private Icon() {
    }

    public String getId() {
        return id;
    }

    public String getColor() {
        return color;
    }

    /** Where the icon's image is served, when the JSON names it; else null. */
    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Icon icon = (Icon) o;
        return Objects.equals(id, icon.id) && Objects.equals(color, icon.color);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, color);
    }
}
