package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.search.SearchType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * A content search ({@code GET v2/search}): content types, categories, text, area, regions, languages
 * (see {@link FilterQuery.ParameterName}) and any further filter parameters, e.g. from the filter
 * settings the server offers or a menu configuration.
 */
public class FilterQueryX extends GetQuery {

    /**
     * These are the names sent to the server, and both the getters and the builder use them.
     * Changing one changes reading and writing together.
     */
    private static final String TYPE = FilterQuery.ParameterName.TYPE.mRawValue;
    private static final String CATEGORY = FilterQuery.ParameterName.CATEGORY.mRawValue;
    private static final String QUERY = FilterQuery.ParameterName.QUERY.mRawValue;
    private static final String BOUNDING_BOX = FilterQuery.ParameterName.BOUNDING_BOX.mRawValue;
    private static final String REGIONS = FilterQuery.ParameterName.REGIONS.mRawValue;
    private static final String FULLY_TRANSLATED_LANGUAGES = FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue;
    /** Separates the group id and the ends of the range in a value of an activity scale parameter. */
    private static final String ACTIVITY_SCALE_SEPARATOR = ":";

    private FilterQueryX(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /** The searched types, or null for all types. */
    public Set<SearchType> getTypes() {
        // Raw values that give no search type are dropped. A set parameter can therefore give an
        // empty set, while an unset one gives null.
        final List<String> rawTypes = getStringValues(TYPE);

        if (rawTypes == null) {
            return null;
        }

        // Keeps the parameter's order and drops duplicates.
        final Set<SearchType> types = new LinkedHashSet<>();

        for (String rawType : rawTypes) {
            final SearchType type = SearchType.from(OoiType.from(rawType));

            if (type != null) {
                types.add(type);
            }
        }

        return types;
    }

    /** The category ids, or null. */
    public Set<String> getCategories() {
        return asSet(getStringValues(CATEGORY));
    }

    /** The search text, or null. */
    public String getQuery() {
        return getStringValue(QUERY);
    }

    /** The searched area, or null. */
    public BoundingBox getBoundingBox() {
        final List<String> corners = getStringValues(BOUNDING_BOX);

        // Only a single value is read; none or several give null.
        if (corners == null || corners.size() != 1) {
            return null;
        }

        // The same separator is used by boundingBoxValue. split without a limit drops trailing
        // empty parts, so "1,2,3," has three parts and gives null.
        final String[] values = corners.get(0).split(SEPARATOR);

        if (values.length != 4) {
            return null;
        }

        try {
            // The order is west, south, east, north. For example, "7.1,47.2,7.5,47.6" gives south
            // 47.2 and west 7.1 for the south-west corner, and north 47.6 and east 7.5 for the
            // north-east corner.
            final double west = Double.parseDouble(values[0]);
            final double south = Double.parseDouble(values[1]);
            final double east = Double.parseDouble(values[2]);
            final double north = Double.parseDouble(values[3]);

            return BoundingBox.builder()
                    .southWest(new ApiLocation(south, west))
                    .northEast(new ApiLocation(north, east))
                    .build();
        } catch (NumberFormatException e) {
            // One non-numeric part makes the whole box null, never a partial box.
            return null;
        }
    }

    /** The region ids, or null. */
    public Set<String> getRegions() {
        return asSet(getStringValues(REGIONS));
    }

    /** The languages the results must be fully translated into, or null for any. */
    public Set<String> getFullyTranslatedLanguages() {
        return asSet(getStringValues(FULLY_TRANSLATED_LANGUAGES));
    }

    /**
     * The filter parameters: all parameters but the types, the text and the area, e.g. categories,
     * regions, languages and the values of filter settings.
     */
    public Map<String, List<String>> getParameters() {
        // Works on a copy, so the removals below leave the query's own map as it is.
        final Map<String, List<String>> parameters = new LinkedHashMap<>(values());

        // Categories, regions and languages stay in the map although they also have getters of
        // their own.
        parameters.remove(TYPE);
        parameters.remove(QUERY);
        parameters.remove(BOUNDING_BOX);

        return parameters;
    }

    /**
     * The ranges of an activity scale parameter by difficulties group id: each value of the
     * parameter is {@code <group id>:<from>:<to>}; null when the parameter is not set.
     */
    public Map<String, Pair<String, String>> getActivityScaleValues(String name) {
        final List<String> list = getStringValues(name);

        if (list == null) {
            return null;
        }

        final Map<String, Pair<String, String>> ranges = new LinkedHashMap<>();

        for (String value : list) {
            // The -1 limit keeps empty parts, so "g1:2:" still gives three parts ("g1", "2", "").
            // Values with another count are skipped. A later value for the same group overwrites
            // an earlier one.
            final String[] parts = value.split(ACTIVITY_SCALE_SEPARATOR, -1);

            if (parts.length == 3) {
                ranges.put(parts[0], new Pair<>(parts[1], parts[2]));
            }
        }

        return ranges;
    }

    /** Writes a bounding box as the {@code bbox} parameter value: west,south,east,north. */
    public static String boundingBoxValue(BoundingBox boundingBox) {
        // Written in the order getBoundingBox parses. Double's string form never uses a locale
        // decimal comma.
        return boundingBox.getSouthWest().getLongitude() + SEPARATOR
                + boundingBox.getSouthWest().getLatitude() + SEPARATOR
                + boundingBox.getNorthEast().getLongitude() + SEPARATOR
                + boundingBox.getNorthEast().getLatitude();
    }

    private static Set<String> asSet(List<String> values) {
        // A null list stays null, so "not set" stays distinct from "set but empty".
        return values == null ? null : new LinkedHashSet<>(values);
    }

    public static class Builder extends GetQuery.Builder<FilterQueryX, Builder> {

        private Builder() {
        }

        private Builder(FilterQueryX query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        /** Searches one type; null searches all types. */
        public Builder type(SearchType type) {
            // Written as the OoiType raw value, the form getTypes reads back.
            return value(TYPE, type != null ? type.asOoiType().mRawValue : null);
        }

        /** Searches one category; null removes the category filter. */
        public Builder category(String categoryId) {
            return value(CATEGORY, categoryId);
        }

        /** Searches the categories; null or none removes the category filter. */
        public Builder categories(Collection<String> categoryIds) {
            return values(CATEGORY, categoryIds);
        }

        /** The search text; null or "" removes it. */
        public Builder query(String query) {
            // An empty text counts as null, so "" is never sent as q.
            return value(QUERY, query == null || query.isEmpty() ? null : query);
        }

        /** Searches within the area; null removes the area. */
        public Builder boundingBox(BoundingBox boundingBox) {
            return value(BOUNDING_BOX, boundingBox != null ? boundingBoxValue(boundingBox) : null);
        }

        /** Searches in one region; null removes the region filter. */
        public Builder region(String regionId) {
            return value(REGIONS, regionId);
        }

        /** Results must be fully translated into the language; null or "" allows any language. */
        public Builder fullyTranslatedLanguage(String languageCode) {
            return value(FULLY_TRANSLATED_LANGUAGES, languageCode == null || languageCode.isEmpty() ? null : languageCode);
        }

        /** Sets a parameter to one value; null removes it (and records it as removed). */
        public Builder set(String name, String value) {
            // Goes through userValue, while the typed setters above go through value.
            return userValue(name, value);
        }

        /** Sets a range parameter to {@code <from>,<to>}; an open end is "". */
        public Builder set(String name, String from, String to) {
            // A missing end becomes "". With both ends null, the value is the separator alone.
            return userValue(name, (from != null ? from : "") + SEPARATOR + (to != null ? to : ""));
        }

        /** Removes the parameter (and records it as removed). */
        public Builder remove(String name) {
            return userValue(name, null);
        }

        /** Removes one value of a parameter that takes several; without values it is removed. */
        public Builder removeMultiValueParameterValue(String name, String value) {
            return removeValue(name, value, false);
        }

        /**
         * Sets the range of the difficulties group in an activity scale parameter, which keeps one
         * range per group (see {@link FilterQueryX#getActivityScaleValues}).
         */
        public Builder addActivityScaleParameterValue(String name, String groupId, String from, String to) {
            // Removing first keeps one range per group. Otherwise a second call would add another
            // value for the same group.
            removeActivityScaleParameterValue(name, groupId);
            // A group id or end containing ":" splits into more than three parts, and
            // getActivityScaleValues skips it.
            return addValue(name, groupId + ACTIVITY_SCALE_SEPARATOR + from + ACTIVITY_SCALE_SEPARATOR + to);
        }

        /** Removes the range of the difficulties group from an activity scale parameter. */
        public Builder removeActivityScaleParameterValue(String name, String groupId) {
            // Passes only "<group id>:", with true, whereas removeMultiValueParameterValue passes
            // a whole value with false. The trailing separator means group "1" is "1:", and
            // "10:0:5" does not start with that.
            return removeValue(name, groupId + ACTIVITY_SCALE_SEPARATOR, true);
        }

        /** Adds a value to a parameter that takes several. */
        public Builder addMultiValueParameterValue(String name, String value) {
            return addValue(name, value);
        }

        @Override
        public FilterQueryX build() {
            return new FilterQueryX(this);
        }
    }
}
