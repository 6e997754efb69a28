/*
 * Base of the page widget classes: Jackson reads the JSON "type" property, picks the subclass
 * registered for that name and, because the property is visible, also stores it in the type field.
 * Each subclass implements apply to call its own visitor overload and extends equals and hashCode,
 * relying on the class check here.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * One widget of a project page (JSON via ObjectMappers). The widget's class follows from its
 * {@code type}.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true)
@JsonSubTypes({
        // Each name here matches a Type constant; a type string that is not listed has no class to
        // map to.
        @JsonSubTypes.Type(value = PageWidgetTextItem.class, name = "TEXT"),
        @JsonSubTypes.Type(value = PageWidgetImageItem.class, name = "IMAGE"),
        @JsonSubTypes.Type(value = PageWidgetDatalistItem.class, name = "DATALIST"),
        @JsonSubTypes.Type(value = PageWidgetTeaserItem.class, name = "TEASER"),
        @JsonSubTypes.Type(value = PageWidgetMapItem.class, name = "MAP"),
        @JsonSubTypes.Type(value = PageWidgetDividerItem.class, name = "DIVIDER"),
        @JsonSubTypes.Type(value = PageWidgetButtonItem.class, name = "BUTTON"),
        @JsonSubTypes.Type(value = PageWidgetGalleryItem.class, name = "GALLERY")
})
public abstract class PageWidgetItem {

    /** The kinds of widgets, one per item class. */
    public enum Type {
        TEXT,
        IMAGE,
        DATALIST,
        TEASER,
        MAP,
        DIVIDER,
        BUTTON,
        GALLERY
    }

    private Type type;
    private String title;

    // Package-private, so only classes in this package can subclass it.
    PageWidgetItem() {
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Calls the action's handle method for this item's class.
     */
    public abstract void apply(PageWidgetItemAction action);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof keeps items of different classes unequal,
        // and lets subclass equals cast safely after calling this.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PageWidgetItem that = (PageWidgetItem) o;
        return type == that.type && Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, title);
    }
}
