package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.Objects;

/**
 * Routing module of the SDK.
 */
public interface RoutingModule {

    /** The routing of a category that has none of its own: hiking at 4 km/h. */
    CategoryTree.Routing DEFAULT_ROUTING = new CategoryTree.Routing("hiking", "hiking", new CategoryTree.Speed(4.0));

    /** The tree of categories that routes of the given type can be planned with. */
    BaseRequest<CategoryTree> loadTree(OoiType type);

    /**
     * A source of map data the router can route on, known by its name (e.g. a data source of the
     * current map style).
     */
    final class RoutingSource {

        /**
         * May be null. equals and hashCode then treat two null names as equal.
         */
        private final String name;

        public RoutingSource(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // Equal by name alone, so two instances with the same name match as map keys or set
            // members.
            return o instanceof RoutingSource && Objects.equals(name, ((RoutingSource) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            // The plain name, as shown in logs. It is null when the name is null.
            return name;
        }
    }
}
