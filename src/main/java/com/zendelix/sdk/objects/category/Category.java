package com.zendelix.sdk.objects.category;

import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.Objects;

/**
 * A content category (JSON via ObjectMappers). Two categories are equal when all their values are.
 */
public class Category implements Identifiable {

    private String id;
    private String title;
    private Icon icon;
    private String strokeColor;
    private OoiType ooiType;

    /**
     * Protected so that CategoryTree and JSON reading can build one.
     */
    protected Category() {
    }

    /**
     * ooiType is not set here and stays null.
     */
    protected Category(String id, String title, Icon icon, String strokeColor) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.strokeColor = strokeColor;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** May be null. */
    public Icon getIcon() {
        return icon;
    }

    /** The type of content this category belongs to, e.g. BASKET for lists; may be null. */
    public OoiType getOoiType() {
        return ooiType;
    }

    /** The color lines of this category are drawn in on the map, e.g. "#CB5942"; may be null. */
    public String getStrokeColor() {
        return strokeColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class check keeps equality symmetric: a Category never equals a CategoryTree, even
        // with the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Category category = (Category) o;
        // ooiType is left out of equality and the hash, so categories that differ only in it are
        // equal.
        return Objects.equals(id, category.id)
                && Objects.equals(title, category.title)
                && Objects.equals(icon, category.icon)
                && Objects.equals(strokeColor, category.strokeColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, icon, strokeColor);
    }
}
