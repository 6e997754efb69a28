package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One copyright attribution of a map, its style or an overlay (JSON via ObjectMappers). Entries with
 * the same content are equal, so an attribution shared by several parts of a map is listed once.
 */
public class AttributionEntry {

    private String key;
    private String value;
    /**
     * "short" is a Java keyword, so the field takes another name and this maps it back to the JSON
     * key.
     */
    @JsonProperty("short")
    private String shortText;
    private String link;

    private AttributionEntry() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** The short attribution text, e.g. "© Mapbox". */
    public String getShort() {
        return shortText;
    }

    public String getLink() {
        return link;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AttributionEntry that = (AttributionEntry) o;
        // All four fields count, so entries that differ only in their link are listed separately.
        return Objects.equals(key, that.key) && Objects.equals(value, that.value)
                && Objects.equals(shortText, that.shortText) && Objects.equals(link, that.link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, shortText, link);
    }
}
