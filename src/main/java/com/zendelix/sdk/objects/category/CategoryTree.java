/*
 * A category tree node that adds three things to the category values: its child trees, a content
 * type and routing settings. Nodes come from JSON or from the Builder, and newBuilder feeds a
 * node's values back into a new Builder. Every way in keeps the child list non-null. findCategory
 * searches the node and its subtree depth first. equals and hashCode add the children, type and
 * routing to the category's own values, so they cover the whole subtree.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A category with its sub categories, the root of a category tree or one of its nodes (JSON via
 * ObjectMappers). {@link #getCategories()} is never null; a leaf has an empty list.
 */
public class CategoryTree extends Category {

    /**
     * Starts as an empty list so that JSON without a categories member still yields a leaf with no
     * children.
     */
    private List<CategoryTree> categories = new ArrayList<>();
    private OoiType ooiType;
    private Routing routing;

    /**
     * Used when reading JSON.
     */
    private CategoryTree() {
    }

    private CategoryTree(Builder builder) {
        super(builder.id, builder.title, builder.icon, builder.strokeColor);
        // Copies the builder's list, so replacing or editing that list after build does not reach
        // the tree; a null list becomes an empty one.
        this.categories = builder.categories != null ? new ArrayList<>(builder.categories) : new ArrayList<>();
        this.ooiType = builder.ooiType;
        this.routing = builder.routing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.id = getId();
        builder.title = getTitle();
        builder.icon = getIcon();
        builder.strokeColor = getStrokeColor();
        // Hands over the tree's own list, but build copies it, so the new tree never shares the
        // list with this one; the child trees themselves are shared.
        builder.categories = categories;
        builder.ooiType = ooiType;
        builder.routing = routing;
        return builder;
    }

    /** The sub categories (the tree's own list, so changes to it change the tree). */
    public List<CategoryTree> getCategories() {
        // Replaces a null list, for example one set by an explicit JSON null, so callers and
        // equals never see null.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    public OoiType getOoiType() {
        return ooiType;
    }

    /** How routes of this category are planned; may be null. */
    public Routing getRouting() {
        return routing;
    }

    /**
     * @return this tree or the first of its descendants (depth first) with the id, or null
     */
    public CategoryTree findCategory(String id) {
        // A null id matches nothing, not even a node whose own id is null.
        if (id == null) {
            return null;
        }
        // Example: root "a" has children "b" (with child "d") and "c"; findCategory("d") checks a,
        // then b, then d, and returns d before ever visiting c.
        if (id.equals(getId())) {
            return this;
        }
        for (CategoryTree category : getCategories()) {
            CategoryTree found = category.findCategory(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals already requires the exact same class, so the cast below cannot fail.
        if (!super.equals(o)) {
            return false;
        }
        CategoryTree tree = (CategoryTree) o;
        // List equality compares the children in order and calls equals on each, so two trees are
        // equal only if their whole subtrees match in the same order.
        return getCategories().equals(tree.getCategories())
                && ooiType == tree.ooiType
                && Objects.equals(routing, tree.routing);
    }

    @Override
    public int hashCode() {
        // Uses the same values as equals, so equal trees get equal hash codes.
        return Objects.hash(super.hashCode(), getCategories(), ooiType, routing);
    }

    /**
     * All fields start null; building without setting categories yields a leaf with an empty list.
     */
    public static class Builder {

        private String id;
        private String title;
        private Icon icon;
        private String strokeColor;
        private List<CategoryTree> categories;
        private OoiType ooiType;
        private Routing routing;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        /** Null stands for no sub categories. */
        public Builder categories(List<CategoryTree> categories) {
            this.categories = categories;
            return this;
        }

        public Builder ooiType(OoiType ooiType) {
            this.ooiType = ooiType;
            return this;
        }

        public Builder routing(Routing routing) {
            this.routing = routing;
            return this;
        }

        public CategoryTree build() {
            return new CategoryTree(this);
        }
    }

    /**
     * How routes are planned for a category: the name the router knows it by, the routing profile
     * and the speeds.
     */
    public static class Routing {

        private String categoryName;
        private String routingProfile;
        private Speed speed;

        private Routing() {
        }

        /**
         * Public constructor for code; the private one is for reading JSON.
         */
        public Routing(String categoryName, String routingProfile, Speed speed) {
            this.categoryName = categoryName;
            this.routingProfile = routingProfile;
            this.speed = speed;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getRoutingProfile() {
            return routingProfile;
        }

        public Speed getSpeed() {
            return speed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Routing other = (Routing) o;
            return Objects.equals(categoryName, other.categoryName)
                    && Objects.equals(routingProfile, other.routingProfile)
                    && Objects.equals(speed, other.speed);
        }

        @Override
        public int hashCode() {
            return Objects.hash(categoryName, routingProfile, speed);
        }
    }

    /** Routing speeds in km/h. */
    public static class Speed {

        /**
         * Maps the JSON member "default", which cannot be a Java field name.
         */
        @JsonProperty("default")
        private double defaultSpeed;

        private Speed() {
        }

        public Speed(double defaultSpeed) {
            this.defaultSpeed = defaultSpeed;
        }

        /** The speed a route of the category is planned with. */
        public double getDefault() {
            return defaultSpeed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // keeps equals consistent with Double.hashCode.
            return Double.compare(defaultSpeed, ((Speed) o).defaultSpeed) == 0;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(defaultSpeed);
        }
    }
}
