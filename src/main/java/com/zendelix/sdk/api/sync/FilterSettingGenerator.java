package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Values of objects that match a filter's settings.
 */
public final class FilterSettingGenerator {

    /** The filter parameter that names the timestamp a list is sorted by. */
    private static final String PARAMETER_SORT_BY = "sortby";

    private static final String SORT_BY_LAST_MODIFIED = "lastModifiedAt";
    private static final String SORT_BY_CHANGED_BY_CLIENT = "changedByClientAt";

    private FilterSettingGenerator() {
    }

    /**
     * @return the object's timestamp (ISO 8601) that the filter sorts by: {@code lastModifiedAt},
     * {@code changedByClientAt}, else (also without a filter) {@code createdAt}; null when the
     * object has none
     */
    public static String extractTimestampMatchingSortedByValue(OoiSnippet snippet, FilterQueryX filterQuery) {
        final Meta meta = snippet.getMeta();
        final Timestamp timestamp = meta != null ? meta.getTimestamp() : null;

        // Without meta or a timestamp there is nothing to sort by.
        if (timestamp == null) {
            return null;
        }

        // A missing filter, a missing sortby or any other value falls back to createdAt. The
        // chosen field itself may still be null.
        final String sortBy = filterQuery != null ? filterQuery.getStringValue(PARAMETER_SORT_BY) : null;

        if (SORT_BY_LAST_MODIFIED.equals(sortBy)) {
            return timestamp.getLastModifiedAt();
        }
        if (SORT_BY_CHANGED_BY_CLIENT.equals(sortBy)) {
            return timestamp.getChangedByClientAt();
        }

        return timestamp.getCreatedAt();
    }
}
