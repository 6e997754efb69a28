package com.zendelix.showcase.map.style;

/**
 * The style file a base map is drawn with, by its name in the catalog.
 */
public final class StyleFileRef {

    private final String name;

    private StyleFileRef(String name) {
        this.name = name;
    }

    /** Null for a base map without a style file. */
    static StyleFileRef from(String name) {
        // A missing style file stays null, not a ref with a null name, so toString never returns
        // null.
        return name != null ? new StyleFileRef(name) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
