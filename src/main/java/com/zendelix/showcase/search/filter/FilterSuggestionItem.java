package com.zendelix.showcase.search.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.filter.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A chip of the filter panel that suggests a filter (e.g. a region), with the parameters the
 * suggestion sets.
 */
public class FilterSuggestionItem extends FilterItem {

    @Nullable
    private final Suggestion suggestion;

    public FilterSuggestionItem(@NonNull String key, @NonNull String text, @Nullable String color,
                                @Nullable String countText, @Nullable Suggestion suggestion) {
        super(key, text, color, countText);
        this.suggestion = suggestion;
    }

    @Nullable
    public Suggestion getSuggestion() {
        return suggestion;
    }

    /** A suggested filter: the parameters it sets, and whether it is applied. */
    public static class Suggestion {

        private final boolean active;
        private final List<Parameter> parameters;

        public Suggestion(boolean active, @NonNull List<Parameter> parameters) {
            this.active = active;
            // The list is copied, so later changes to the caller's list do not alter the
            // suggestion.
            this.parameters = new ArrayList<>(parameters);
        }

        public boolean isActive() {
            return active;
        }

        @NonNull
        public List<Parameter> getParameters() {
            return parameters;
        }
    }
}
