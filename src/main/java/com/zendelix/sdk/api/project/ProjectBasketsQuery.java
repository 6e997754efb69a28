/*
 * Describes a search for the project's baskets with an optional selection. Each builder starts
 * with the type parameter already set to the basket type. selection then adds the chosen
 * selection's raw value.
 */
package com.zendelix.sdk.api.project;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.Locale;

/**
 * The project's own lists (baskets) of a selection
 * ({@code GET v2/search?type=basket&selection=<selection>}).
 */
public class ProjectBasketsQuery extends GetQuery {

    public static final String SELECTION = "selection";

    /** The selections of project lists; the raw value is the API's name. */
    public enum Selection {
        RECOMMENDED;

        public final String mRawValue;

        Selection() {
            mRawValue = name().toLowerCase(Locale.ROOT);
        }

        /**
         * @return the selection with the raw value, or null
         */
        public static Selection from(String rawValue) {
            // Linear scan over the constants. A null or unknown raw value matches none, because
            // equals is called on the constant's raw value, which is never null.
            for (Selection selection : values()) {
                if (selection.mRawValue.equals(rawValue)) {
                    return selection;
                }
            }

            return null;
        }
    }

    private ProjectBasketsQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends GetQuery.Builder<ProjectBasketsQuery, Builder> {

        private Builder() {
            // Setting type in the only constructor puts it on each query before any
            // caller-supplied value.
            value(FilterQuery.ParameterName.TYPE.mRawValue, OoiType.BASKET.mRawValue);
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder selection(Selection selection) {
            // A null selection hands null to value instead of a raw value.
            return value(SELECTION, selection != null ? selection.mRawValue : null);
        }

        @Override
        public ProjectBasketsQuery build() {
            return new ProjectBasketsQuery(this);
        }
    }
}
